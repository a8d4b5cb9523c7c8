package SyriVex;

import java.util.List;

/** Visitor context that collects the errors thrown by its processor. */
final class ErrorCollectingVisitor implements VisitorContext
{
	private final NodeProcessor processor;
  private final List<Exception> errors;
  private final VisitContext context;

	public ErrorCollectingVisitor(NodeProcessor processor,
			List<Exception> errors, VisitContext context)
	{
		this.processor = processor;
		this.errors = errors;
		this.context = context;
	}

	/** Visit a query */
  @Override
  public void visit(SqlStatement query) throws SqlException
  {
    // Errors from each processed part are gathered into the list, so one failing part does not
    // stop the rest.
    if (query.hasCondition()) {
      try {
        processor.process(query.getCondition(), context);
      } catch (Exception e) {
        errors.add(e);
      }
    }
    if (query.hasSubquery())
      try {
        visit(query.getSubquery());
      } catch (Exception e) {
        errors.add(e);
      }
    // The set operation's query is visited, which follows the rest of the chain; errors thrown
    // while visiting it are not gathered.
    if (query.hasSetOperation()) {
      SetOperation op = query.getSetOperation();
      visit(op.getQuery());
    }
  }

  @Override
  public void visitNode(Visitable e) throws SqlException {}

	/** Visit a SELECT item */
  @Override
  public void visitItem(SelectItem selectItem) throws SqlException
  {
    if (selectItem instanceof ExpressionSelectItem) {
      try {
        processor.process(((ExpressionHolder)selectItem.getValue()).getExpression(), context);
      } catch (Exception e) {
        errors.add(e);
      }
    }
  }

	/** Visit an expression */
  @Override
  public void visitValue(NodeCursor e) throws SqlException
  {
    // Filter and join condition nodes are each checked separately, so a node of both types is
    // processed twice.
    if (e instanceof FilterNode) {
      try {
        processor.process(((FilterNode)e).getCondition(), context);
      } catch (Exception e2) {
        errors.add(e2);
      }
    }
    if (e instanceof JoinConditionNode) {
      try {
        processor.process(((JoinConditionNode)e).getCondition(), context);
      } catch (Exception e2) {
        errors.add(e2);
      }
    }
  }
}
