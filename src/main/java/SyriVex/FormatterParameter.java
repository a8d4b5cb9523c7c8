package SyriVex;

/**
 * An input or output of a formatter as its rsb:info declares it.
 */
public class FormatterParameter {

    public String name;
    public String description;
    public boolean required;
    /**
     * Null when the info gives no default.
     */
    public String defaultValue;
}
