package SyriVex;

import java.util.Map;

/**
 * Two conditions joined by AND or OR.
 */
public class BinaryCondition extends BooleanExpression {

    private BooleanExpression left;
    private LogicalOperator operator;
    private BooleanExpression right;

    public BinaryCondition(BooleanExpression left, LogicalOperator operator, BooleanExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public BooleanExpression getLeft() {
        return left;
    }

    public BooleanExpression getRight() {
        return right;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    @Override
    public boolean test(Map<String, Object> row) throws SqlException {
        return operator == LogicalOperator.And ? left.test(row) && right.test(row) : left.test(row) || right.test(row);
    }

    @Override
    public void accept(VisitorContext v) throws Exception {
        left.accept(v);
        right.accept(v);
    }

    @Override
    public Object clone() {
        BinaryCondition c = (BinaryCondition) super.clone();
        c.left = (BooleanExpression) left.clone();
        c.right = (BooleanExpression) right.clone();
        return c;
    }
}
