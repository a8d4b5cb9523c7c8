/*
 * Rebinds table-qualified column references to matching entries of a table-alias list, acting as a
 * rewrite rule. canRewrite decides which expressions qualify, using the clause set through
 * setClause to leave select-list aliases alone in ORDER BY, GROUP BY and HAVING. rewrite then
 * rebuilds the column against the matched table.
 */
package SyriVex;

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

		TableReference table = ((ColumnReference)src).getTable();

		// A reference with a schema or catalog qualifier is left alone; only a bare table
		// qualifier is a candidate.
		if (table.getSchema() != null || table.getCatalog() != null) {
			return false;
		}

		if (clause != ClauseType.ORDERBY
				&& clause != ClauseType.GROUPBY
				&& clause != ClauseType.HAVING) {
			return true;
		}

		// the ORDER BY, GROUP BY or HAVING key may be a select list alias

		boolean found = false;
		ColumnReference c = (ColumnReference)src;

		// Example: under ORDERBY with select item "price AS total", the source t.total has column
		// name total, which matches the alias, so it is skipped; the table qualifier plays no part
		// in this check.
		for (Assignment item : selectItems) {
			if (item.hasAlias()) {
				if (PlatformUtil.namesEqual(item.getAlias(), c.getColumnName())) {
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
		TableReference source = null;

		for (TableReference candidate : aliases) {
			if (PlatformUtil.namesEqual(c.getTable().getTableAlias(), candidate.getTableAlias())) {
				source = candidate;
				break;
			}
		}

		// With no matching alias entry, the reference is returned as it came; otherwise the
		// column's own alias, if any, is carried over to the rebuilt column.
		if (source == null) {
			return c;
		}
		else if (c.hasAlias()) {
			return new ExpressionBuilder()
				.column(c)
				.table(source)
				.alias(c.getAlias())
				.build();
		}
		else {
			return new ExpressionBuilder()
				.column(c)
				.table(source)
				.build();
		}
	}
}
