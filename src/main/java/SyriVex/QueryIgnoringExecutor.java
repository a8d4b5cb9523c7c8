/*
 * Handles a query by not running it and always returns an empty result with a count of 0. When the
 * connection accepts a result path, the query's path is passed to it if one exists, and a
 * result-path error is logged. For any other connection the query is logged as ignored.
 */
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
				ResultPath resultPath = query.getResultPath();
				if (resultPath != null) {
					((ResultPathStatementFactory) statementFactory).setResultPath(resultPath.getValue());
				}
			} catch (ResultPathException e) {
				session.log("Query Ignored: \"" + query.getSql() + "\". " + ExceptionFormatter.format(e), 0, "SQL ", "Messag");
			}
		} else {
			session.log("Query Ignored: \"" + query.getSql() + "\". ", 0, "SQL ", "Messag");
		}
		return new ResultSetBuilder(this.connection, null).withCount(0).toResult();
	}
}
