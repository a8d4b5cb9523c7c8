/*
 * Walks an expression tree top down: a node the rule accepts is replaced whole, binary nodes are
 * rebuilt around rewritten sides, and function arguments are rewritten in place.
 */
package SyriVex;

/**
 * A rewrite of the expressions a rule can rewrite.
 */
public interface RewriteRule {

    boolean canRewrite(Expression src, Expression dest);

    Expression rewrite(Expression src, Expression dest);

    /**
     * The expression with each part that the rule can rewrite rewritten.
     */
    default Expression rewriteTree(Expression e) {
        if (e == null) {
            return null;
        }
        // A node the rule rewrites is returned as rewritten; its children are not visited.
        if (canRewrite(e, null)) {
            return rewrite(e, null);
        }
        if (e instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) e;
            return new BinaryExpression(rewriteTree(b.getLeft()), b.getOperator(), rewriteTree(b.getRight()));
        }
        if (e instanceof BinaryCondition) {
            BinaryCondition c = (BinaryCondition) e;
            return new BinaryCondition((BooleanExpression) rewriteTree(c.getLeft()), c.getOperator(), (BooleanExpression) rewriteTree(c.getRight()));
        }
        // The argument list is changed in place and the same call object is returned, unlike the
        // binary cases.
        if (e instanceof FunctionCall) {
            ExpressionList<Expression> args = ((FunctionCall) e).getArguments();
            for (int i = 0; i < args.size(); i++) {
                args.set(i, rewriteTree(args.get(i)));
            }
        }
        return e;
    }
}
