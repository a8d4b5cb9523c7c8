package SyriVex;

/**
 * RESET SCHEMA CACHE: forgets the table and procedure metadata the connection has read, so the
 * next use reads the scripts again.
 */
public class SchemaCacheReset extends AbstractStatement {

    @Override
    protected BinaryDataResult createResult() throws Exception {
        connection.clearMetadataCache(null, null);
        // A result with no columns and null in place of rows.
        return new OutputResult(new ColumnMeta[0], null);
    }
}
