package SyriVex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

/**
 * A read-only, scrollable JDBC result set over the rows of a result. Getters convert a value to
 * the type they return (numbers, text, booleans, dates); any update method is not supported.
 */
class OutputResultSet implements InvocationHandler {

    private final List<Row> rows;
    private final ResultSetMetaData meta;
    private final Statement statement;
    private int position;
    private boolean wasNull;
    private boolean closed;

    private OutputResultSet(List<Row> rows, ResultSetMetaData meta, Statement statement) {
        this.rows = rows;
        this.meta = meta;
        this.statement = statement;
    }

    static ResultSet create(List<Row> rows, ResultSetMetaData meta, Statement statement) {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                new OutputResultSet(rows, meta, statement));
    }

    private int findColumn(String label) throws SQLException {
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (meta.getColumnLabel(i).equalsIgnoreCase(label)) {
                return i;
            }
        }
        throw new SQLException("Invalid column name: " + label + ".");
    }

    private boolean moveTo(int p) {
        position = Math.max(0, Math.min(rows.size() + 1, p));
        return position >= 1 && position <= rows.size();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (closed && !name.equals("close") && !name.equals("isClosed")) {
            throw new SQLException("The result set is closed.");
        }
        switch (name) {
            case "next": return moveTo(position + 1);
            case "previous": return moveTo(position - 1);
            case "first": return moveTo(1);
            case "last": return moveTo(rows.size());
            case "beforeFirst": moveTo(0); return null;
            case "afterLast": moveTo(rows.size() + 1); return null;
            case "absolute": return moveTo((Integer) args[0] >= 0 ? (Integer) args[0] : rows.size() + 1 + (Integer) args[0]);
            case "relative": return moveTo(position + (Integer) args[0]);
            case "getRow": return position >= 1 && position <= rows.size() ? position : 0;
            case "isBeforeFirst": return position == 0 && !rows.isEmpty();
            case "isAfterLast": return position > rows.size() && !rows.isEmpty();
            case "isFirst": return position == 1 && !rows.isEmpty();
            case "isLast": return position == rows.size() && !rows.isEmpty();
            case "close": closed = true; return null;
            case "isClosed": return closed;
            case "getMetaData": return meta;
            case "findColumn": return findColumn((String) args[0]);
            case "wasNull": return wasNull;
            case "getStatement": return statement;
            case "getType": return ResultSet.TYPE_SCROLL_INSENSITIVE;
            case "getConcurrency": return ResultSet.CONCUR_READ_ONLY;
            case "getHoldability": return ResultSet.CLOSE_CURSORS_AT_COMMIT;
            case "getFetchDirection": return ResultSet.FETCH_FORWARD;
            case "getFetchSize": return 0;
            case "setFetchSize": case "setFetchDirection": case "clearWarnings": return null;
            case "getWarnings": return null;
            case "unwrap": return proxy;
            case "isWrapperFor": return ((Class<?>) args[0]).isInstance(proxy);
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "toString": return "OutputResultSet(" + rows.size() + " rows)";
            default: break;
        }
        if (name.startsWith("get") && args != null && args.length >= 1 && (args[0] instanceof Integer || args[0] instanceof String)) {
            int column = args[0] instanceof String ? findColumn((String) args[0]) : (Integer) args[0];
            if (position < 1 || position > rows.size()) {
                throw new SQLException("The cursor is not on a row.");
            }
            Object[] values = rows.get(position - 1).getValues();
            if (column < 1 || column > values.length) {
                throw new SQLException("Invalid column index: " + column + ".");
            }
            Object value = values[column - 1];
            wasNull = value == null;
            Class<?> type = args.length == 2 && args[1] instanceof Class ? (Class<?>) args[1] : method.getReturnType();
            return convert(value, type);
        }
        throw new SQLFeatureNotSupportedException("Feature is not supported: " + name + ".");
    }

    static Object convert(Object value, Class<?> type) throws SQLException {
        boolean primitive = type.isPrimitive();
        if (value == null) {
            return !primitive ? null : type == boolean.class ? Boolean.FALSE : convert(0, type);
        }
        if (type == Object.class || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Number ? ((Number) value).intValue() != 0 : PlatformUtil.toBoolean(value.toString(), false);
        }
        if (value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        }
        try {
            BigDecimal n = value instanceof Number ? new BigDecimal(value.toString()) : null;
            if (type == int.class || type == Integer.class) return n != null ? n.intValue() : Integer.valueOf(value.toString().trim());
            if (type == long.class || type == Long.class) return n != null ? n.longValue() : Long.valueOf(value.toString().trim());
            if (type == short.class || type == Short.class) return n != null ? n.shortValue() : Short.valueOf(value.toString().trim());
            if (type == byte.class || type == Byte.class) return n != null ? n.byteValue() : Byte.valueOf(value.toString().trim());
            if (type == double.class || type == Double.class) return n != null ? n.doubleValue() : Double.valueOf(value.toString().trim());
            if (type == float.class || type == Float.class) return n != null ? n.floatValue() : Float.valueOf(value.toString().trim());
            if (type == BigDecimal.class) return n != null ? n : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("The value " + value + " is not a number.");
        }
        Long time = java.util.Date.class.isAssignableFrom(type) ? Expression.toTime(value) : null;
        if (time != null && type == Timestamp.class) return new Timestamp(time);
        if (time != null && type == java.sql.Date.class) return new java.sql.Date(time);
        if (time != null && type == java.sql.Time.class) return new java.sql.Time(time);
        throw new SQLException("The value " + value + " cannot be read as " + type.getSimpleName() + ".");
    }
}
