/*
 * Callback that receives a command string, an integer level and log text.
 */
package SyriVex;

public interface ScpLogger {
    void log(String command, int level, String text);
}
