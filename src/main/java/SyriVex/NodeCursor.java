package SyriVex;

/**
 * A node of a statement tree that holds a condition.
 */
public interface NodeCursor {

    BooleanExpression getCondition();
}
