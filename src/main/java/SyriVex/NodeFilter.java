package SyriVex;

/**
 * A filter over a statement tree: each node it accepts is processed.
 */
public abstract class NodeFilter implements VisitorContext {

    private final FilterKind kind;
    protected final VisitContext visitContext;

    protected NodeFilter(FilterKind kind, VisitContext visitContext) {
        this.kind = kind;
        this.visitContext = visitContext;
    }

    protected abstract void process(Visitable node);

    protected abstract boolean accept(Visitable node);

    /**
     * ConcatFlatten: a select whose FROM lists several sources.
     */
    protected boolean matches(Visitable node) {
        return kind == FilterKind.ConcatFlatten && node instanceof SelectNode && NodeUtils.hasMultipleSources((SelectNode) node);
    }

    @Override
    public void visit(SqlStatement node) {
        visitNode(node);
    }

    @Override
    public void visitNode(Visitable node) {
        if (accept(node)) {
            process(node);
        }
    }

    @Override
    public void visitItem(SelectItem item) {
    }

    @Override
    public void visitValue(NodeCursor node) {
    }
}
