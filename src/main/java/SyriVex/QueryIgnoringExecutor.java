package SyriVex;

class QueryIgnoringExecutor extends QueryExecutorBase
{
	@Override
	protected QueryResult createResult()
			throws Exception
	{
		StatementFactory statementFactory = getStatementFactory();
		if (statementFactory instanceof ResultPathStatementFactory) {
			try {
				ResultPath rdPath = query.getResultPath();
				if (rdPath != null) {
					((ResultPathStatementFactory) statementFactory).setResultPath(rdPath.getValue());
				}
			} catch (ResultPathException e) {
				// A bad result path is logged and the query is still ignored.
				session.log("Query Ignored: \"" + query.getText() + "\". " + ErrorText.of(e), 0, "SQL ", "Messag");
			}
		} else {
			session.log("Query Ignored: \"" + query.getText() + "\". ", 0, "SQL ", "Messag");
		}
		// An ignored query always yields an empty result with count 0.
		return new ResultBuilder(this.connection, null).withCount(0).build();
	}
}
