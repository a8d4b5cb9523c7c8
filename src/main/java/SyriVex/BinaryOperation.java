package SyriVex;

/**
 * An operation on binary column data, plugged in by class through the BinaryDataOperation option.
 */
public interface BinaryOperation {

    /**
     * Takes one column value and returns a result for it; it may throw any exception.
     */
    Object apply(Object value) throws Exception;
}
