/*
 * Produces DROP TABLE followed by the table as the generator's quoteTable renders it.
 */
package SyriVex;

/**
 * DROP TABLE.
 */
public class DropTableNode extends StatementNode {

    public DropTableNode(Object options) {
    }

    @Override
    protected String toSql(SqlGenerator generator) {
        return "DROP TABLE " + generator.quoteTable(table);
    }
}
