package SyriVex;

/**
 * Walks a statement tree: a node that accepts a visitor hands itself to visit.
 */
public interface VisitorContext {

    void visit(SqlStatement node) throws Exception;
}
