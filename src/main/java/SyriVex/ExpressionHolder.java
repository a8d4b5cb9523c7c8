package SyriVex;

/**
 * What holds an expression of a statement.
 */
public interface ExpressionHolder {

    /**
     * The expression of the statement this holder belongs to.
     */
    Expression getExpression();
}
