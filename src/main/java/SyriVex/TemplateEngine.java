package SyriVex;

/**
 * An engine that runs scripts as templates, with the cache file and key of its output.
 */
public interface TemplateEngine {

    /**
     * A template run's cache file and key are read from or set on this.
     */
    TemplateCache getCache();
}
