package SyriVex;

/**
 * A formatter that describes itself as rsb:info text.
 */
public interface FormatterWithDescription {

    /**
     * The rsb:info text; FormatterInfo gives a class with only this interface kind 3.
     */
    String getDescription();
}
