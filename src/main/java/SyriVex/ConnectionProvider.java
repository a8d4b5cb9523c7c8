/*
 * Opens an operation context on a session that is created on first use and reset on later calls.
 * The connection is flagged for two-phase commit and after-execute notification, and the owner is
 * stored and attached as the only listener. Subclasses supply openStream.
 */
package SyriVex;

import java.io.InputStream;

public abstract class ConnectionProvider implements StreamSource
{
	protected SessionHandle session;

	protected OperationContext openConnection(ServiceRequest owner) throws SqlException
	{
		// The session is kept across calls, so only the first call creates it through
		// SessionFactory.
		if (session == null)
		{
			session = SessionFactory.create(owner);
		}
		else
		{
			session.reset();
		}

		// The cast below needs the context to be a RequestContext, or it throws
		// ClassCastException.
		OperationContext context = session.createContext();

		((RequestContext)context).getConnection().properties.twoPhaseCommitSupport = true;

		((RequestContext)context).getConnection().properties
				.afterExecuteNotificationEnabled = true;

		context.setObject("connection", owner);

		OperationListener[] listeners = new OperationListener[] {new RequestListener(
				owner) };

		// The listener array is replaced, not extended, so the session ends up with just this
		// RequestListener.
		session.setListeners(listeners);

		return context;
	}

	/**
	 * Opens the input stream for the given request.
	 *
	 * @throws Exception
	 *             any exceptions while opening the stream.
	 */
	@Override
	public abstract InputStream openStream(ServiceRequest owner, ColumnMeta input,
			ResultData inputEncoder) throws Exception;
}
