/*
 * Restructures selects whose FROM list holds several sources into one nested join tree of the
 * configured join type. It recurses through both sides of existing binary joins and first visits
 * each select's contents with a NodeVisitorAdapter.
 */
package SyriVex;

import java.util.List;

public class JoinTreeRewriter extends BaseVisitor {
	
	private JoinType joinType;
	
	public JoinTreeRewriter(BaseVisitor parent, List<Exception> errors, JoinType joinType) {
		super(parent, errors);
		this.joinType = joinType;
	}
	
	@Override
	public void visit(SqlStatement s, VisitContext ctx) throws Exception {
		if (!(s instanceof JoinNode)) {
			return;
		}

		if (s instanceof BinaryJoinNode) {
			BinaryJoinNode binaryJoin = (BinaryJoinNode)s;

			visit(binaryJoin.getLeft(), ctx);
			visit(binaryJoin.getRight(), ctx);
			return;
		}

		SelectNode select = (SelectNode)s;

		select.accept(new NodeVisitorAdapter(this, errors, ctx));

		if (!NodeUtils.hasMultipleSources(select)) {
			return;
		}

		ExpressionList<TableReference> sources = select.getElements();
		BooleanExpression condition = s.getCondition();
		TableReference left, right;
		boolean improveOuterAliasing;

		// Folds right to left: for sources A, B, C, right starts as C, becomes join(B, C), then
		// join(A, join(B, C)), which leaves a single element.
		right = sources.get(sources.size() - 1);

		// realias sources back to front and create binaryjoins
		for (int x = sources.size() - 1; x >= 1; x--) {
			left = sources.get(x - 1);

			// alias all outer joins
			improveOuterAliasing = (joinType == JoinType.LEFT 
										|| joinType == JoinType.RIGHT 
										|| joinType == JoinType.FULL);

			// handle queries
			if (right.hasSubTable()
					&& improveOuterAliasing) {
				// For outer joins, a source that has a sub-table is wrapped in an unnamed
				// TableReference before it is joined.
				right = new TableReference(null, right);
			}

			// create join
			right = JoinBuilder.createJoin(left, 
					right, 
					joinType, 
					false,
					false, 
					null);
		}

		// update expressions to contain only one item
		ExpressionList<TableReference> joined = new ExpressionList<TableReference>();

		joined.add(right);
		select.setElements(joined);

		// update condition
		select.setCondition(condition);
	}

}
