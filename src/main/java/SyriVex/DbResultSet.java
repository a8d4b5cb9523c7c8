package SyriVex;

import java.util.List;

/**
 * A result of rows with columns, as the engine hands it to the JDBC layer.
 */
public interface DbResultSet extends ResultSetSource {

    List<Row> getRows();
}
