package SyriVex;

/**
 * One row of values, in the order of the result's columns.
 */
public class Row {

    private final Object[] values;

    public Row(Object[] values) {
        // The array is kept, not copied, so later changes to it show in the row.
        this.values = values;
    }

    public Object[] getValues() {
        return values;
    }
}
