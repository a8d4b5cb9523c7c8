/*
 * Receives a task's status, messages at five log levels, and start and finish signals.
 */
package SyriVex;

public interface StatusLogger {
    void onStatus(int taskId, String message);
    void logInfo(String message);
    void logWarning(String message);
    void logError(String message);
    void logDebug(String message);
    void logTrace(String message);
    void onStart();
    void onFinish();
}
