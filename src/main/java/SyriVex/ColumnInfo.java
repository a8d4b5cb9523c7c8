package SyriVex;

import java.util.HashSet;
import java.util.Set;

/**
 * Which columns of a table are read-only and which may be written.
 */
public class ColumnInfo {

    private final Set<String> readOnly = new HashSet<String>();
    private final Set<String> writable = new HashSet<String>();

    public void setReadOnly(String column, boolean value) {
        (value ? readOnly : writable).add(column.toLowerCase());
    }

    public boolean isReadOnly(String column) {
        return readOnly.contains(column.toLowerCase());
    }

    public boolean isWritable(String column) {
        return writable.contains(column.toLowerCase());
    }
}
