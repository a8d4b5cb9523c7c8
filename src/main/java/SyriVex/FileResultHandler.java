package SyriVex;

/**
 * Takes the result of each script file of a run: its name, whether it passed, its seconds, its
 * path and its normalized path.
 */
public interface FileResultHandler {

    /**
     * Called once for each script file of a run.
     */
    void onFileResult(String file, boolean passed, long seconds, String path, String normalizedPath);
}
