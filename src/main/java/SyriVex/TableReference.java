package SyriVex;

/**
 * A table named in a statement: [catalog.][schema.]name [alias].
 */
public class TableReference implements Cloneable {

    private String catalog;
    private String schema;
    private String name;
    private String alias;
    private TableReference subTable;

    public TableReference(String name) {
        this(null, null, name, null);
    }

    public TableReference(String catalog, String schema, String name) {
        this(catalog, schema, name, null);
    }

    public TableReference(String catalog, String schema, String name, String alias) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
    }

    /**
     * A source that stands for another one under an alias.
     */
    public TableReference(String alias, TableReference subTable) {
        // Catalog, schema and name stay null, so only the alias names this source.
        this(null, null, null, alias);
        this.subTable = subTable;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public boolean isQualified() {
        // An alias alone does not make a reference qualified.
        return catalog != null || schema != null;
    }

    /**
     * The name that qualifies the source's columns: its alias, else its name.
     */
    public String getTableAlias() {
        return alias != null ? alias : name;
    }

    public TableReference getSubTable() {
        return subTable;
    }

    public boolean hasSubTable() {
        return getSubTable() != null;
    }

    /**
     * The same table without catalog, schema or alias.
     */
    public TableReference normalize() {
        // Drops the sub-table as well.
        return new TableReference(name);
    }

    public void accept(VisitorContext v) throws Exception {
    }

    @Override
    public Object clone() {
        // Builds a new reference rather than calling super.clone(); the sub-table is not carried
        // over.
        return new TableReference(catalog, schema, name, alias);
    }
    /**
     * The name as a log shows it: schema.name, or the name alone.
     */
    public String getDisplayName() {
        // The catalog is never shown: ("c", "s", "t") gives "s.t".
        return schema == null ? name : schema + "." + name;
    }

    /**
     * The name, with its schema when it has one, each part between open and close.
     */
    public String getQuotedName(char open, char close) {
        // With '[' and ']', schema "dbo" and name "t" give "[dbo].[t]"; the catalog is left out.
        return (schema == null ? "" : open + schema + close + ".") + open + name + close;
    }
}
