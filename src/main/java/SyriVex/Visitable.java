package SyriVex;

/**
 * A node of a statement tree that a walk can visit.
 */
public interface Visitable {

    /**
     * Exceptions thrown while visiting pass through to the caller of accept.
     */
    void accept(VisitorContext v) throws Exception;
}
