package SyriVex;

/**
 * Work done on one expression of a walk.
 */
public interface NodeProcessor {

    void process(Expression e, VisitContext context) throws Exception;
}
