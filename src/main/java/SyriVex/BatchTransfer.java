package SyriVex;

/**
 * Writes a batch of source rows into a table of a cache database.
 */
public interface BatchTransfer {

    BatchResult transfer(OutputResult rows, TableReference table, ConverterContext options) throws Exception;
}
