package SyriVex;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The columns of a cache table as a schema comparison adds, replaces and removes them.
 */
public class ColumnCollector extends ArrayList<ColumnMeta> {

    public ColumnCollector(ColumnMeta[] columns) {
        super(Arrays.asList(columns));
    }

    public ColumnMeta[] getRemaining() {
        return toArray(new ColumnMeta[0]);
    }
}
