/*
 * Holds the two sides of a join, its type and an optional ON condition. accept visits this node
 * first, then the left side, then the right, then the condition.
 */
package SyriVex;

/**
 * Two sources joined by a join type, with the ON condition (null for a cross join).
 */
public class JoinConditionNode extends TableReference implements NodeCursor {

    private final TableReference left;
    private final TableReference right;
    private final JoinType type;
    /**
     * Not final, so setCondition can replace the ON condition after construction. A null condition
     * is skipped by accept.
     */
    private BooleanExpression condition;

    public JoinConditionNode(TableReference left, TableReference right, JoinType type, BooleanExpression condition) {
        super(null);
        this.left = left;
        this.right = right;
        this.type = type;
        this.condition = condition;
    }

    public TableReference getLeft() {
        return left;
    }

    public TableReference getRight() {
        return right;
    }

    public JoinType getType() {
        return type;
    }

    @Override
    public BooleanExpression getCondition() {
        return condition;
    }

    public void setCondition(BooleanExpression condition) {
        this.condition = condition;
    }

    @Override
    public void accept(VisitorContext v) throws Exception {
        v.visitValue(this);
        left.accept(v);
        right.accept(v);
        // A cross join carries no condition, so null is skipped instead of visited.
        if (condition != null) {
            condition.accept(v);
        }
    }
}
