package SyriVex;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a script pushed, in order.
 */
public class ScriptOutput {

    private final List<ArrayValue> items = new ArrayList<ArrayValue>();

    public void push(ArrayValue item) {
        // Items are kept in push order, with duplicates and nulls as given.
        items.add(item);
    }

    public List<ArrayValue> getItems() {
        return items;
    }
}
