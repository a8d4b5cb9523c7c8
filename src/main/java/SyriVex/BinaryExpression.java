package SyriVex;

import java.util.Map;

/**
 * A comparison of two expressions. A comparison with NULL is false, except IS and IS NOT.
 */
public class BinaryExpression extends BooleanExpression {

    private Expression left;
    private Operator operator;
    private Expression right;
    private String text;

    public BinaryExpression(Expression left, Operator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    /**
     * A comparison written with its own operator text, such as IS PREDICT TRUE.
     */
    public BinaryExpression(Expression left, Operator operator, String text, Expression right) {
        this(left, operator, right);
        this.text = text;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public Operator getOperator() {
        return operator;
    }

    public String describe() {
        return left + " " + (text != null ? text : operator.text) + " " + right;
    }

    @Override
    public boolean test(Map<String, Object> row) throws SqlException {
        if (operator == Operator.FALSE) {
            return false;
        }
        Object a = left.evaluate(row);
        Object b = right.evaluate(row);
        if (operator == Operator.IS || operator == Operator.IS_NOT) {
            return (a == null) == (b == null) == (operator == Operator.IS);
        }
        if (a == null || b == null) {
            return false;
        }
        if (b instanceof DateRangeFunction) {
            return ((DateRangeFunction) b).test(a, operator);
        }
        if (a instanceof DateRangeFunction) {
            // range < value is value > range
            return ((DateRangeFunction) a).test(b, operator == Operator.LESS ? Operator.GREATER : operator == Operator.GREATER ? Operator.LESS
                    : operator == Operator.LESS_EQUAL ? Operator.GREATER_EQUAL : operator == Operator.GREATER_EQUAL ? Operator.LESS_EQUAL : operator);
        }
        if (operator == Operator.LIKE) {
            return like(a.toString(), b.toString(), false);
        }
        int c = compareValues(a, b);
        switch (operator) {
            case EQUAL: return c == 0;
            case NOT_EQUAL: return c != 0;
            case LESS: return c < 0;
            case LESS_EQUAL: return c <= 0;
            case GREATER: return c > 0;
            default: return c >= 0;
        }
    }

    @Override
    public void accept(VisitorContext v) throws Exception {
        left.accept(v);
        right.accept(v);
    }

    @Override
    public Object clone() {
        BinaryExpression e = (BinaryExpression) super.clone();
        e.left = (Expression) left.clone();
        e.right = (Expression) right.clone();
        return e;
    }
}
