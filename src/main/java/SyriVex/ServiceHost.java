package SyriVex;

/**
 * The service a DeferredCall runs its operation on. Calls run while lock is held, and waiters on
 * lock are woken after each.
 */
abstract class ServiceHost
{
    /**
     * The monitor calls run under; waiters on it are woken after each call.
     */
    final Object lock = new Object();

    abstract void read(ApiException handler);

    abstract void write(String data, ApiException handler);

    abstract void close(ApiException handler);

    abstract void writeBlob(byte[] data, String mimeType, String charset, String refId, boolean[] errors);

    abstract void query(String result);

    abstract void bind(ApiException handler, Object first, Object second);

    abstract void sync(ApiException handler);
}
