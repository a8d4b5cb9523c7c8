package SyriVex;

import java.util.Hashtable;

/**
 * Keeps the column labels of one table apart: a label already produced for the table gets the
 * first number above the offset that makes it new (Id, Id1, Id2; from offset 5: Id, Id6, Id7).
 */
class ColumnRenamer {

    /**
     * The label for name, given the labels produced so far, recorded in lookup under
     * table name + "[" + normalized label + "]". Unchanged when renaming is off (offset 0, not enabled).
     */
    public static String rename(Hashtable lookup, TableReference table, String name, int offset, boolean enabled) {
        if ((offset <= 0 && !enabled) || !lookup.containsKey(key(table, name))) {
            return name;
        }
        int n = Math.max(offset, 0) + 1;
        while (lookup.containsKey(key(table, name + n))) {
            n++;
        }
        return name + n;
    }

    private static String key(TableReference table, String name) {
        return table.getName() + "[" + PlatformUtil.normalize(name) + "]";
    }
}
