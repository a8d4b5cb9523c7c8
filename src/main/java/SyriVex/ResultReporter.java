/*
 * Callbacks that pass on status lines, test results, saved files with their type and encoding, and
 * free messages.
 */
package SyriVex;

public interface ResultReporter {
    void reportStatus(int taskId, String message);
    void reportResult(String result, int testId, boolean flag1, boolean flag2, String message);
    void saveArtifact(byte[] content, String filename, String mimeType, String encoding, boolean[] flags);
    void reportMessage(String message);
}
