package SyriVex;

import java.util.Map;

/**
 * An expression that is true or false for a row.
 */
public abstract class BooleanExpression extends Expression {

    public abstract boolean test(Map<String, Object> row) throws SqlException;

    @Override
    public Object evaluate(Map<String, Object> row) throws SqlException {
        // Boxes the test result so a boolean expression can stand wherever a value is evaluated.
        return test(row);
    }

    @Override
    public DataType getDataType() {
        return DataType.BOOLEAN;
    }
}
