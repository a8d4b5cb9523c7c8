package SyriVex;

/**
 * INSERT INTO a table: each value is a parameter, written as ? for JDBC in the order of the columns.
 */
public class InsertNode extends StatementNode {

    private ExpressionList<Assignment> values;

    public InsertNode(Object options) {
    }

    public void setValues(ExpressionList<Assignment> values) {
        this.values = values;
    }

    @Override
    protected String toSql(SqlGenerator generator) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Assignment a : values) {
            // No comma before the first name; each name is quoted by the generator.
            names.append(names.length() == 0 ? "" : ", ").append(generator.quote(a.getColumnName()));
            // One marker per value, so the parameters bind in column order. With no values this
            // gives "() VALUES ()".
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        return "INSERT INTO " + generator.quoteTable(table) + " (" + names + ") VALUES (" + marks + ")";
    }
}
