package SyriVex;

/**
 * Where a script run logs its errors and messages.
 */
public interface LogSink {

    void logError(Exception ex);

    void log(String message);

    void log(String path, String info);
}
