/*
 * process splits the select's WHERE into its AND terms and appends, with AND, each equality
 * between columns of two different table aliases to the join condition of the select's first
 * element. The other terms are rejoined in their order as the new WHERE, which becomes null when
 * none remain. A RuntimeException, such as a failed cast, goes into the shared error list instead
 * of propagating.
 */
package SyriVex;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the column = column comparisons among the AND terms of the WHERE of a select from an
 * inner join into the join's condition, so the join pairs rows by them.
 */
public class EquiJoinProcessor {

    private final List<Exception> errors;

    public EquiJoinProcessor(BaseVisitor parent, List<Exception> errors) {
        this.errors = errors;
    }

    public void process(JoinNode node, VisitContext ctx) {
        try {
            // The node must be a SelectNode whose first element is a JoinConditionNode; when a
            // cast here fails, nothing has been changed yet.
            SelectNode select = (SelectNode) node;
            JoinConditionNode join = (JoinConditionNode) select.getFirstElement();
            BooleanExpression rest = null;
            for (BooleanExpression term : terms(select.getCondition())) {
                if (isEquiJoin(term)) {
                    join.setCondition(join.getCondition() == null ? term : new BinaryCondition(join.getCondition(), LogicalOperator.And, term));
                } else {
                    rest = rest == null ? term : new BinaryCondition(rest, LogicalOperator.And, term);
                }
            }
            // Example: WHERE a.x = b.y AND a.z > 1 leaves a.z > 1 here and adds a.x = b.y to the
            // join condition.
            select.setCondition(rest);
        } catch (RuntimeException e) {
            errors.add(e);
        }
    }

    /**
     * The AND terms of a condition; none for null.
     */
    static List<BooleanExpression> terms(BooleanExpression condition) {
        List<BooleanExpression> list = new ArrayList<BooleanExpression>();
        // Recurses through nested ANDs from left to right, so (p AND q) AND r gives p, q, r; an OR
        // stays a single term.
        if (condition instanceof BinaryCondition && ((BinaryCondition) condition).getOperator() == LogicalOperator.And) {
            list.addAll(terms(((BinaryCondition) condition).getLeft()));
            list.addAll(terms(((BinaryCondition) condition).getRight()));
        } else if (condition != null) {
            list.add(condition);
        }
        return list;
    }

    static boolean isEquiJoin(BooleanExpression term) {
        if (!(term instanceof BinaryExpression) || ((BinaryExpression) term).getOperator() != Operator.EQUAL) {
            return false;
        }
        Expression l = ((BinaryExpression) term).getLeft();
        Expression r = ((BinaryExpression) term).getRight();
        // a.x = a.y compares columns of one table, so it stays in the WHERE.
        return l instanceof ColumnReference && r instanceof ColumnReference && ((ColumnReference) l).getTable() != null
                && ((ColumnReference) r).getTable() != null
                && !PlatformUtil.namesEqual(((ColumnReference) l).getTable().getTableAlias(), ((ColumnReference) r).getTable().getTableAlias());
    }
}
