package SyriVex;

/**
 * A source of table changes (change data capture): the xid range it holds for a table, a stream
 * of the changes from a checkpoint, and the acknowledgement that consumes them.
 */
interface CdcSource
{
  void initialize(Object initialReplicationCheckpoint, Object state) throws Exception;

  /**
   * Each table is named by catalog, schema and table, the same way in every per-table method.
   */
  String getStartXid(String catalog, String schema, String table) throws Exception;

  String getEndXid(String catalog, String schema, String table) throws Exception;

  String getXidColumn(String catalog, String schema, String table) throws Exception;

  OutputResult openStream(DbStatement resultHandle, ParamList params) throws Exception;

  void acknowledge(String catalog, String schema, String table, Object checkpoint) throws Exception;

  boolean isStreaming();

  boolean isResumable();

  boolean isBatched();

  int compareOffset(String catalog, String schema, String table, Object checkpoint) throws Exception;
}
