package SyriVex;

/**
 * One item of a select list (an expression and its alias, or * when the value is null), or of an
 * ORDER BY list (with its direction).
 */
public class SelectItem extends Assignment {

    private boolean descending;

    public SelectItem(Expression value, String alias, boolean descending) {
        // No target: a select item is only a value, with its alias set just below.
        super(null, value);
        this.alias = alias;
        this.descending = descending;
    }

    public boolean isDescending() {
        return descending;
    }

    /**
     * Never a function call, whatever the value is.
     */
    public String getFunctionName() {
        return null;
    }

    /**
     * The name of the result column: the alias, else the column's name, else the expression's text.
     */
    public String getName() {
        if (alias != null) {
            return alias;
        }
        // For the * item the value is null, and String.valueOf gives the text "null", not a null
        // name.
        return value instanceof ColumnReference ? ((ColumnReference) value).getColumnName() : String.valueOf(value);
    }

    @Override
    public void accept(VisitorContext v) throws Exception {
        // The visitor sees the item before its value; the * item has no value to visit.
        v.visitItem(this);
        if (value != null) {
            value.accept(v);
        }
    }
}
