package SyriVex;

/**
 * Makes result columns.
 */
class ColumnFactory {

    /**
     * A column like source, named name, shown as label, of the table catalog.schema.table.
     */
    public static ColumnMeta create(String catalog, String schema, String table, String name, String label, ColumnMeta source) {
        ColumnMeta c = new ColumnMeta(name, source);
        c.catalog = catalog;
        c.schema = schema;
        c.table = table;
        c.alias = label;
        return c;
    }
}
