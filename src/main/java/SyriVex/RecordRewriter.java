package SyriVex;

import java.util.Hashtable;

/**
 * Rewrites the column labels of a result set, optionally through the column
 * renamer and the name cipher. With offset 0, renaming off and a blank key the
 * columns are passed through unchanged.
 */
class RecordRewriter implements ResultSetTransformer {

    private int offset;
    private boolean offsetEnabled;
    private String key;

    public RecordRewriter() {
        offset = 0;
        offsetEnabled = false;
        key = null;
    }

    /**
     * Sets the offset passed to the column renamer.
     */
    public void setOffset(int offset) { this.offset = offset; }

    /**
     * Sets whether renaming is enabled.
     */
    public void setEnabled(boolean enabled) { offsetEnabled = enabled; }

    /**
     * Sets the key used to encode column labels.
     */
    public void setKey(String key) { this.key = key; }

    /**
     * Rewrites every column label of the result set according to the configured
     * offset and key settings. A no-op for the identity configuration.
     */
    @Override
    public void transform(ResultSetDescriptor resultSet) throws Exception {
        // Renaming runs when the offset is positive or when renaming is switched on, so a negative
        // offset with renaming off leaves names unchanged.
        boolean doRename = (offset > 0) || offsetEnabled;
        boolean doEncrypt = !PlatformUtil.isNullOrEmpty(key);
        // Identity configuration shares the input column array itself rather than copying it, so
        // later changes to one are seen through the other.
        if (!doRename && !doEncrypt) {
            resultSet.outputColumns = resultSet.columns;
            return;
        }

        int columnCount = resultSet.columns.length;
        resultSet.outputColumns = new ColumnMeta[columnCount];
        NameCipher cipher = null;
        Hashtable renameLookup = null;
        TableReference probe = null;

        for (int i = 0; i < columnCount; i++) {
            ColumnMeta source = resultSet.columns[i];
            // The alias wins over the column name when it is present; the rewritten label always
            // starts from what the caller would see.
            String sourceName = (source.getAlias() == null) ? source.getName() : source.getAlias();
            String outputName = sourceName;

            if (doRename) {
                if (renameLookup == null)
                    renameLookup = new Hashtable();
                if (probe == null)
                    probe = new TableReference("");
                outputName = ColumnRenamer.rename(renameLookup, probe, outputName, offset, offsetEnabled);
                // Each output name is recorded under the probe name plus the normalized label, so
                // the renamer can see names already produced for earlier columns and keep later
                // ones apart.
                renameLookup.put(probe.getName() + "[" + PlatformUtil.normalize(outputName) + "]", outputName);
            }
            if (doEncrypt) {
                if (cipher == null)
                    cipher = new NameCipher(key);
                // Encoding runs after renaming, so the cipher sees the renamed label, not the
                // source one.
                outputName = cipher.encode(outputName);
            }
            // The original column name is kept alongside the new label so the output column still
            // maps back to its source.
            resultSet.outputColumns[i] = ColumnFactory.create(source.getCatalog(), source.getSchema(), source.getTable(), source.getName(), outputName, source);
        }
    }

    /**
     * Does nothing; all work is done in {@link #transform}.
     */
    @Override
    public void finish(ResultSetDescriptor resultSet) throws Exception {
        return;
    }
}
