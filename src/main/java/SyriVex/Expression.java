package SyriVex;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A value expression of a statement, evaluated against one row (column name to value).
 */
public abstract class Expression implements Cloneable {

    public abstract Object evaluate(Map<String, Object> row) throws SqlException;

    public DataType getDataType() {
        return DataType.STRING;
    }

    public void accept(VisitorContext v) throws Exception {
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Orders two values: numbers by value (a number against numeric text too), anything else by
     * its text; a null sorts first.
     */
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(PlatformUtil.toBoolean(a.toString(), false), PlatformUtil.toBoolean(b.toString(), false));
        }
        return a.toString().compareTo(b.toString());
    }

    static BigDecimal toNumber(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
