package SyriVex;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item of a script: named attribute values (the fields of one API element, nested names
 * joined with '.', such as capability.browser or errors.0.message).
 */
public class ArrayValue {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public String getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        values.put(name, value);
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
