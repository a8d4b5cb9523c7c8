package SyriVex;

import java.util.List;

/**
 * Made with a join kind, a filter over a statement tree: each node it accepts is applied. Made
 * with a parent and an error list, it flattens the FROM list of a statement into inner joins.
 */
public class JoinVisitor extends BaseVisitor implements VisitorContext {

    private JoinKind kind;
    protected VisitContext vc;

    public JoinVisitor(JoinKind kind, VisitContext vc) {
        super(null, null);
        this.kind = kind;
        this.vc = vc;
    }

    public JoinVisitor(BaseVisitor parent, List<Exception> errors) {
        // kind stays null here, so matchesKind always returns false.
        super(parent, errors);
    }

    @Override
    public void visit(SqlStatement s, VisitContext ctx) {
        try {
            // The rewriter gets this visitor as its parent and shares its error list.
            new JoinTreeRewriter(this, errors, JoinType.INNER).visit(s, ctx);
        } catch (Exception e) {
            // Failures are collected rather than thrown, so the visit carries on past them.
            errors.add(e);
        }
    }

    /**
     * Subclasses override accept and apply; by default nothing is applied.
     */
    protected boolean accept(Visitable e) {
        return false;
    }

    protected void apply(Visitable e) {
    }

    /**
     * An equi inner join: a select from an inner join, with a column = column comparison of two
     * sources in the join's condition or among the AND terms of the WHERE.
     */
    protected boolean matchesKind(Visitable e) {
        if (kind != JoinKind.EquiInnerJoin || !(e instanceof SelectNode)) {
            return false;
        }
        SelectNode select = (SelectNode) e;
        // Only the first element is looked at, and it must itself be an INNER join.
        if (!(select.getFirstElement() instanceof JoinConditionNode) || ((JoinConditionNode) select.getFirstElement()).getType() != JoinType.INNER) {
            return false;
        }
        // terms() must return a new, mutable list, because addAll writes to it. WHERE and ON terms
        // are checked together.
        List<BooleanExpression> terms = EquiJoinProcessor.terms(select.getCondition());
        terms.addAll(EquiJoinProcessor.terms(((JoinConditionNode) select.getFirstElement()).getCondition()));
        for (BooleanExpression term : terms) {
            if (EquiJoinProcessor.isEquiJoin(term)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void visit(SqlStatement node) throws Exception {
        visitNode(node);
    }

    @Override
    public void visitNode(Visitable node) throws Exception {
        if (accept(node)) {
            apply(node);
        }
    }

    @Override
    public void visitItem(SelectItem item) {
    }

    @Override
    public void visitValue(NodeCursor node) {
    }
}
