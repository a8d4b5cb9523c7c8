package SyriVex;

/**
 * A response waiting to be written: its payload and the flags handed to the encoder.
 */
interface ResponseSource
{
    Object getPayload();

    /**
     * Passed on to the encoder; the text encoding ignores them.
     */
    int getFlags();
}
