package SyriVex;

/**
 * Walks a statement tree: a node that accepts a visitor hands itself to visit.
 */
public interface VisitorContext {

    void visit(SqlStatement node) throws Exception;

    void visitNode(Visitable node) throws Exception;

    void visitItem(SelectItem item) throws Exception;

    void visitValue(NodeCursor node) throws Exception;
}
