/*
 * Node filter that casts each node it processes to a join node and runs a new join visitor on it
 * with the shared error list and visit context.
 */
package SyriVex;

import java.util.List;

/**
 * Whether a node is accepted depends only on the inherited matches test.
 */
final class FromListJoinFilter extends NodeFilter
{
	private List<Exception> errors; 
		
	public FromListJoinFilter(VisitContext context, List<Exception> errors)
	{
		super(FilterKind.ConcatFlatten, context);
		this.errors = errors;
   }
	
	@Override
	protected void process(Visitable node)
   {
      new JoinVisitor(null, errors).visit((JoinNode)node, visitContext);
   }
	
   @Override
   protected boolean accept(Visitable node)
	{
		return matches(node);
	}
}
