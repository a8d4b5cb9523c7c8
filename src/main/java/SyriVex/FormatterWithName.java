package SyriVex;

/**
 * A named formatter that gives its rsb:info text.
 */
public interface FormatterWithName {

    /**
     * The rsb:info text; FormatterInfo.getKind does not check this interface.
     */
    String getInfo();
}
