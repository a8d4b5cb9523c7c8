package SyriVex;

/**
 * Converts a parameter or column value on its way to the engine.
 */
public interface ValueConverter {

    /**
     * May return an object of another type than it was given; exceptions pass to the caller.
     */
    Object apply(Object value, ConverterContext context) throws Exception;
}
