package SyriVex;

/**
 * A formatter of attribute values ([attr | name(args)]): its rsb:info usage and what it makes of
 * a value.
 */
public abstract class FormatterBase implements FormatterWithUsage {

    public abstract String getInfo();

    /**
     * The args are those given in the attribute's name(args).
     */
    public abstract String formatValue(String value, String[] args) throws SqlException;
}
