package SyriVex;

/**
 * A named parameter of a statement with its SQL type and value text.
 */
public class Parameter {

    private final String name;
    private final int sqlType;
    private final String value;

    public Parameter(String name, int sqlType, String value) {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }

    public String getName() {
        return name;
    }
}
