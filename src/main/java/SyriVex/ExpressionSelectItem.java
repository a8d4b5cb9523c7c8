package SyriVex;

/**
 * An item of a select list that is an expression.
 */
public class ExpressionSelectItem extends SelectItem {

    /**
     * Never marked descending; only ORDER BY items are.
     */
    public ExpressionSelectItem(Expression value, String alias) {
        super(value, alias, false);
    }
}
