package SyriVex;

/**
 * Qualifies table-prefixed column references with the matching entry from the alias list;
 * setClause decides whether select-list aliases are exempt.
 */
class AliasRewriter implements RewriteRule {
	private final ExpressionList<TableReference> aliases;
	private final ExpressionList<Assignment> selectItems;

	private ClauseType clause = ClauseType.NONE;

	public AliasRewriter(ExpressionList<TableReference> aliases, ExpressionList<Assignment> selectItems) {
		this.aliases = aliases;
		this.selectItems = selectItems;
	}

	public AliasRewriter setClause(ClauseType clause) {
		this.clause = clause;
		return this;
	}

	@Override
	public boolean canRewrite(Expression src, Expression dest) {
		if (!(src instanceof ColumnReference
				&& ((ColumnReference)src).getTable() != null)) {
			return false;
		}

		TableReference p = ((ColumnReference)src).getTable();

		if (p.getSchema() != null || p.getCatalog() != null) {
			return false;
		}

		// Outside ORDER BY, GROUP BY and HAVING every unqualified-schema reference is rewritten.
		if (clause != ClauseType.ORDERBY
				&& clause != ClauseType.GROUPBY
				&& clause != ClauseType.HAVING) {
			return true;
		}

		// the ORDER BY, GROUP BY or HAVING key may be a select list alias

		boolean found = false;
		ColumnReference c = (ColumnReference)src;

		// A key named like a select-list alias refers to that alias, so requalifying it with a
		// table would change its meaning.
		for (Assignment ex : selectItems) {
			if (ex.hasAlias()) {
				Assignment alias = (Assignment)ex;

				if (PlatformUtil.namesEqual(alias.getAlias(), c.getColumnName())) {
					found = true;
					break;
				}
			}
		}

		if (found) {
			// column reference is a select list alias, ignore it
			return false;
		}

		return true;
	}

	@Override
	public Expression rewrite(Expression src, Expression dest) {
		ColumnReference c = (ColumnReference)src;
		TableReference p = null;

		for (TableReference px : aliases) {
			// Only the table alias is compared; the first matching source wins.
			if (PlatformUtil.namesEqual(c.getTable().getTableAlias(), px.getTableAlias())) {
				p = px;
				break;
			}
		}

		// No matching source leaves the reference as it was.
		if (p == null) {
			return c;
		}
		else if (c.hasAlias()) {
			return new ExpressionBuilder()
				.column(c)
				.table(p)
				.alias(c.getAlias())
				.build();
		}
		else {
			return new ExpressionBuilder()
				.column(c)
				.table(p)
				.build();
		}
	}
}
