package SyriVex;

/**
 * A statement that joins two statements; the parser makes none (joins are sources of a select).
 */
public abstract class BinaryJoinNode extends JoinNode {

    protected BinaryJoinNode(StatementContext context) {
        super(context);
    }

    /**
     * The statement on the left of the join; getRight gives the one on the right.
     */
    public abstract SqlStatement getLeft();

    public abstract SqlStatement getRight();
}
