package SyriVex;

/**
 * The result of executing a statement.
 */
public interface BinaryDataResult {

    int getSize() throws Exception;

    void close() throws Exception;
}
