package SyriVex;

/**
 * A formatter that gives its usage as rsb:info text.
 */
public interface FormatterWithUsage {

    /**
     * The rsb:info text; FormatterInfo gives such a class kind 2, ahead of kind 3.
     */
    String getInfo();
}
