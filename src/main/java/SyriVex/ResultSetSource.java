package SyriVex;

/**
 * A result that is a set of rows with columns.
 */
public interface ResultSetSource extends BinaryDataResult, ColumnProvider {
}
