package SyriVex;

import java.util.HashMap;

/**
 * Maps between a statement, the scripts' metadata and the API's items, and logs statements.
 */
public class ClassMapper {

    public static SessionInfo getSession(ServiceRequest request, String table, boolean withInfo) throws SqlException {
        try {
            return new SessionInfo(request, withInfo ? request.getTableMeta(table) : null);
        } catch (SqlException e) {
            throw e;
        } catch (Exception e) {
            throw new SqlException("ClassMapper", ExceptionFormatter.format(e), e);
        }
    }

    public static TableMeta getTableMeta(ExecutionContext context, String table) throws SqlException {
        TableMeta meta = context.getScript() != null ? context.getScript().getInfo() : null;
        if (meta == null) {
            throw LicenseExceptionFactory.create("Verification", "The table {0} does not exist.", new Object[]{table});
        }
        return meta;
    }

    /**
     * Renames the keys of an item's attribute map that are a column's internal name (the value of
     * the column's attribute attr) to the column's name.
     */
    public static void stripPrefix(HashMap map, TableMeta meta, String attr) {
        for (ColumnMeta c : meta.getColumns()) {
            String internal = c.getAttribute(attr);
            if (internal != null && map.containsKey(internal)) {
                map.put(c.getName(), map.remove(internal));
            }
        }
    }

    /**
     * The script type name (xs:type) of a Java class of values.
     */
    public static String mapClass(Class<?> type) {
        if (type == Integer.class || type == Short.class || type == Byte.class) {
            return "int";
        }
        if (type == Long.class) {
            return "long";
        }
        if (type == Double.class || type == Float.class) {
            return "double";
        }
        if (Number.class.isAssignableFrom(type)) {
            return "decimal";
        }
        if (type == Boolean.class) {
            return "boolean";
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return type == java.sql.Date.class ? "date" : type == java.sql.Time.class ? "time" : "datetime";
        }
        return type == byte[].class ? "binary" : "string";
    }

    public static String toSqlText(SqlString query) {
        return query == null ? "<NULL>" : query.getSql();
    }

    public static void logQuery(SessionContext session, String text, int queryType) {
        session.log("Executing query: [" + text + "]", 2, "SQL ", "Execute");
    }

    public static void logTiming(SessionContext session, SqlString query, int queryType, int rows, long start) {
        session.log("Total time: " + (System.currentTimeMillis() - start) + " ms.", 1, "SQL ", "Timing");
    }
}
