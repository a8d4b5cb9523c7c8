package SyriVex;

import java.util.List;

/**
 * Hands the statements nested in the one it walks to the visitor that made it.
 */
public class NodeVisitorAdapter implements VisitorContext {

    private final BaseVisitor parent;
    private final List<Exception> errors;
    private final VisitContext context;
    private SqlStatement root;

    public NodeVisitorAdapter(BaseVisitor parent, List<Exception> errors, VisitContext context) {
        this.parent = parent;
        this.errors = errors;
        this.context = context;
    }

    @Override
    public void visit(SqlStatement node) {
        // the first statement is the one the parent is visiting
        if (root == null) {
            root = node;
            return;
        }
        try {
            parent.visit(node, context);
        } catch (Exception e) {
            errors.add(e);
        }
    }

    @Override
    public void visitNode(Visitable node) {
    }

    @Override
    public void visitItem(SelectItem item) {
    }

    @Override
    public void visitValue(NodeCursor node) {
    }
}
