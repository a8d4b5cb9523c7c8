package SyriVex;

class QueryIgnoringExecutor extends AbstractStatement
{
	@Override
	protected BinaryDataResult createResult()
			throws Exception
	{
		DbConnection statementFactory = getDbConnection();
		if (statementFactory instanceof ResultPathStatementFactory) {
			try {
				ResultPath rdPath = query.getResultPath();
				if (rdPath != null) {
					((ResultPathStatementFactory) statementFactory).setResultPath(rdPath.getValue());
				}
			} catch (ResultPathException e) {
				// A bad result path is logged and the query is still ignored.
				session.log("Query Ignored: \"" + query.getSql() + "\". " + ExceptionFormatter.format(e), 0, "SQL ", "Messag");
			}
		} else {
			session.log("Query Ignored: \"" + query.getSql() + "\". ", 0, "SQL ", "Messag");
		}
		// An ignored query always yields an empty result with count 0.
		return new ResultSetBuilder(this.connection, null).withCount(0).toResult();
	}
}
