package SyriVex;

/**
 * The events of a script run: steps started, progressing and finished, and files completed
 * (status 1 when the file passed).
 */
public interface ScriptEventListener {

    void onStepStarted(String suiteName, String fileName, boolean isSetup, String stepName, int sourceLine);

    void onStepProgress(String suiteName, int progress, int status, String detail, String fileName, boolean isSetup);

    /**
     * Called when a file completes; status is 1 when the file passed, so a status check must
     * compare with 1.
     */
    void onFileCompleted(String suiteName, String fileName, String stage, String runName, int status,
            String reportUrl, String elapsed, String filePath, long totalSeconds, boolean hideSkipped);

    /**
     * Carries the same suite, file, step and setup flag as the matching onStepStarted.
     */
    void onStepFinished(String suiteName, String fileName, String stepName, boolean isSetup, int status, int sourceLine);
}
