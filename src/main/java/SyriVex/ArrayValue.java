package SyriVex;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An item of a script: named attribute values (names ignore case) (the fields of one API element, nested names
 * joined with '.', such as capability.browser or errors.0.message).
 */
public class ArrayValue {

    private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public String getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    /**
     * Appends an element to the array attribute name (name.0, name.1, ...).
     */
    public void put(String name, Object value) {
        int n = 0;
        while (values.containsKey(name + "." + n)) {
            n++;
        }
        put(name, value, n);
    }

    /**
     * Sets element index of the array attribute name.
     */
    public void put(String name, Object value, int index) {
        values.put(name + "." + index, value == null ? null : value.toString());
    }

    public HashMap toAttributeMap() {
        return new HashMap<String, String>(values);
    }

    public ArrayValue copy() {
        ArrayValue a = new ArrayValue();
        a.values.putAll(values);
        return a;
    }
}
