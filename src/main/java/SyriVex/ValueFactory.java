package SyriVex;

import java.math.BigDecimal;

/**
 * Makes the value a parameter binds into a statement, typed by its data type unless the bind
 * type asks for text.
 */
public class ValueFactory {

    private final DataType dataType;
    private final Object value;

    public ValueFactory(DataType dataType, Object value, BindType bindType) {
        // TEXT binds any nonnull value as its toString, whatever the declared type; a null keeps
        // the declared type.
        if (bindType == BindType.TEXT && value != null) {
            this.dataType = DataType.STRING;
            this.value = value.toString();
        } else if (dataType == DataType.NUMBER && !(value instanceof BigDecimal)) {
            this.dataType = dataType;
            this.value = new BigDecimal(value.toString());
        } else {
            this.dataType = dataType;
            this.value = value;
        }
    }

    public static ValueFactory createTrue() {
        // The value is the string "true", not Boolean.TRUE; a TYPED bind keeps it as given.
        return new ValueFactory(DataType.BOOLEAN, "true", BindType.TYPED);
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }
}
