package SyriVex;

public class MergeUpdateClause extends MergeClause {

    public MergeUpdateClause(ExpressionList values) {
        super(MergeClauseType.MERGE_UPDATE, values);
    }
}
