/*
 * Pairs a script name with an input item built from a map of variables, each value turned into
 * text.
 */
package SyriVex;

import java.util.Map;

/**
 * What a script is run with: its name and its input item.
 */
public class ScriptArguments {

    private final String name;
    private final ArrayValue input;

    private ScriptArguments(String name, ArrayValue input) {
        this.name = name;
        this.input = input;
    }

    public static ScriptArguments create(String name, Map<String, Object> vars) {
        ArrayValue input = new ArrayValue();
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            // A null value is stored as null; any other value as its toString text, so 5 becomes
            // "5".
            input.setValue(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
        }
        return new ScriptArguments(name, input);
    }

    public String getName() {
        return name;
    }

    public ArrayValue getInput() {
        return input;
    }
}
