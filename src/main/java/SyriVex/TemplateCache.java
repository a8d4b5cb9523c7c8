package SyriVex;

/**
 * The cache file and key a template run names for its output (_rsb.templateCacheFile and
 * _rsb.templateCacheKey).
 */
public class TemplateCache {

    /**
     * Both stay null until set; nothing here checks the file or key.
     */
    private String file;
    private String key;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
