package SyriVex;

/**
 * An item of a select list that is a function call.
 */
public class FunctionItem extends ExpressionSelectItem {

    public FunctionItem(FunctionCall value, String alias) {
        super(value, alias);
    }

    @Override
    public String getFunctionName() {
        // The constructor stores a FunctionCall as the value, which is what lets this cast hold.
        return ((FunctionCall) getValue()).getName();
    }
}
