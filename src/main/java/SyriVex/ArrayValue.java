package SyriVex;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item of a script: named attribute values in the order they were set, found by name ignoring
 * case (the fields of one API element, nested names joined with '.', such as capability.browser
 * or errors.0.message).
 */
public class ArrayValue {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /**
     * Returns the stored spelling when one matches ignoring case, so "Foo" and "foo" share one
     * entry; otherwise name itself becomes the spelling. Each miss scans every key.
     */
    private String key(String name) {
        if (!values.containsKey(name)) {
            for (String k : values.keySet()) {
                if (k.equalsIgnoreCase(name)) {
                    return k;
                }
            }
        }
        return name;
    }

    public String getValue(String name) {
        return values.get(key(name));
    }

    public void setValue(String name, String value) {
        values.put(key(name), value);
    }

    /**
     * Appends an element to the array attribute name (name.0, name.1, ...).
     */
    public void put(String name, Object value) {
        int n = 0;
        // Takes the first free index: with name.0 and name.1 set, this gives 2; with name.0 and
        // name.2 set, it fills name.1.
        while (values.containsKey(key(name + "." + n))) {
            n++;
        }
        put(name, value, n);
    }

    /**
     * Sets element index of the array attribute name.
     */
    public void put(String name, Object value, int index) {
        // A null value still sets the key, so that index counts as taken for the next put.
        setValue(name + "." + index, value == null ? null : value.toString());
    }

    public HashMap toAttributeMap() {
        return new LinkedHashMap<String, String>(values);
    }

    public ArrayValue copy() {
        ArrayValue a = new ArrayValue();
        // Values are strings, so the copy and the original change independently.
        a.values.putAll(values);
        return a;
    }
}
