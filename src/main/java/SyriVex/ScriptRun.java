package SyriVex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The script files a connection ran, in order, with the normalized path of each
 * (NormalizedFileName[i]); a silent run reports no results. It is finished when the connection
 * closes.
 */
public class ScriptRun {

    public boolean silent;
    private final List<String> files = new ArrayList<String>();
    private final Hashtable<String, String> values = new Hashtable<String, String>();
    private boolean finished;

    public ScriptRun(boolean silent) {
        this.silent = silent;
    }

    /**
     * Synchronized so that the index in the key and the list position stay in step when files are
     * added from several threads.
     */
    public synchronized void addFile(String name, String path) {
        // The key is made before the add, so the i-th file gets NormalizedFileName[i]; the first
        // file gets NormalizedFileName[0].
        values.put("NormalizedFileName[" + files.size() + "]", PlatformUtil.normalizeSeparators(path));
        files.add(name);
    }

    public List<String> getFiles() {
        return files;
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public boolean isFinished() {
        return finished;
    }

    public void finish() {
        finished = true;
    }
}
