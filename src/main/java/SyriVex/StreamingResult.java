package SyriVex;

/**
 * A result whose rows are read while they arrive.
 */
public interface StreamingResult extends BinaryDataResult {
}
