package SyriVex;

/**
 * A WHEN clause of a MERGE: its kind and its column = value list (none for a delete).
 */
public class MergeClause {

    private final MergeClauseType type;
    private final ExpressionList values;

    protected MergeClause(MergeClauseType type, ExpressionList values) {
        this.type = type;
        this.values = values;
    }

    public MergeClauseType getType() {
        return type;
    }

    public ExpressionList getValues() {
        return values;
    }
}
