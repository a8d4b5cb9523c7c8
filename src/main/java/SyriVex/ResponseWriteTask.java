/*
 * Serializes a response source's payload and flags with ResponseWriter into a new ResponseBuffer,
 * then writes the resulting bytes to the task context's output.
 */
package SyriVex;

final class ResponseWriteTask extends WriteTask
{
    private ResponseSource source;
    private ResponseBuffer buffer;

    public ResponseWriteTask(ResponseSource source, TaskContext context)
    {
        super(context);
        this.source = source;
        this.buffer = new ResponseBuffer();
    }


    /**
     * A serialization failure is rethrown as a RuntimeException with the described message and
     * cause, and nothing is written. Errors from the output write itself propagate unchanged.
     */
    @Override
    public void execute() throws RuntimeException
    {
        byte[] bytes = new byte[0];
        try
        {
            bytes = ResponseWriter.write(this.buffer,
                    this.context.getSettings(),
                    this.source.getPayload(),
                    this.source.getFlags(),
                    false);
        }
        catch (Exception err)
        {
            throw new RuntimeException(PlatformUtil.describe(err), err);
        }
        this.context.getOutput().write(bytes, 0, bytes.length);
    }

    @Override
    public long getTimeout()
    {
        return -1;
    }


}
