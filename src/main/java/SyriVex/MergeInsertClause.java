package SyriVex;

public class MergeInsertClause extends MergeClause {

    public MergeInsertClause(ExpressionList values) {
        super(MergeClauseType.MERGE_INSERT, values);
    }
}
