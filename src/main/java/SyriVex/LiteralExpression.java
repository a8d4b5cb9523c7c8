package SyriVex;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A constant, or a parameter (a name such as "?1" or "@id") whose value is bound before the
 * statement runs.
 */
public class LiteralExpression extends Expression {

    private DataType dataType;
    private Object value;
    private String name;

    public LiteralExpression(DataType dataType, String text) {
        this.dataType = dataType;
        // Numbers are parsed to BigDecimal, so text that is not a number throws
        // NumberFormatException.
        this.value = dataType == DataType.NUMBER ? new BigDecimal(text) : text;
    }

    public LiteralExpression(ValueFactory factory) {
        bindValue(factory);
    }

    /**
     * A parameter, unbound until bindValue.
     */
    public static LiteralExpression parameter(String name) {
        // Starts as a NULL constant with a null value until bindValue runs.
        LiteralExpression e = new LiteralExpression(DataType.NULL, null);
        e.name = name;
        return e;
    }

    public boolean isParameter() {
        return name != null;
    }

    public String getName() {
        return name;
    }

    /**
     * Renames the parameter (the statement's literal list holds the same node, so its binding
     * follows) and returns it.
     */
    public LiteralExpression withName(String name) {
        this.name = name;
        return this;
    }

    public String getText() {
        return toString();
    }

    public Object getValue() {
        return value;
    }

    public void bindValue(ValueFactory factory) {
        // Both the type and the value come from the factory and replace any constant.
        this.dataType = factory.getDataType();
        this.value = factory.getValue();
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public Object evaluate(Map<String, Object> row) {
        // The row is not read, so every row gets the same value.
        return value;
    }

    @Override
    public String toString() {
        // A parameter prints its name, e.g. ?1. A String is put in single quotes; anything else
        // goes through String.valueOf, so null prints as null.
        return name != null ? name : value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
