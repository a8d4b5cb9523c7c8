/*
 * Join visitor fixed to EquiInnerJoin. It accepts nodes that match that kind and runs a new
 * EquiJoinProcessor on each, adding to the shared errors list.
 */
package SyriVex;

import java.util.List;

/** Equi-join filter */
final class EquiJoinFilter extends JoinVisitor
{
  private List<Exception> errors;

	public EquiJoinFilter(VisitContext vc, List<Exception> errors)
	{
		super(JoinKind.EquiInnerJoin, vc);
		this.errors = errors;
	}

	/** Apply filter */
	@Override
	protected void apply(Visitable e)
	{
		// Casts to JoinNode, so an accepted node must be one.
		new EquiJoinProcessor(null, errors).process((JoinNode)e, vc);
	}

	/** Accept node */
	@Override
	protected boolean accept(Visitable e)
	{
		return matchesKind(e);
	}
}
