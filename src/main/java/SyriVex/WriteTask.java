package SyriVex;

/**
 * A queued task that writes to its context's output; getTimeout is in ms, -1 for none.
 */
abstract class WriteTask
{
    protected final TaskContext context;

    protected WriteTask(TaskContext context)
    {
        this.context = context;
    }

    /**
     * Declares no checked exception, so failures must be handled inside or thrown unchecked.
     */
    public abstract void execute();

    public abstract long getTimeout();
}
