package SyriVex;

/**
 * Rewrites the output columns of a result set: transform sets them, finish ends the work.
 */
interface ResultSetTransformer {

    void transform(ResultSetDescriptor resultSet) throws Exception;

    /**
     * Called on the same descriptor once transform has set its output columns.
     */
    void finish(ResultSetDescriptor resultSet) throws Exception;
}
