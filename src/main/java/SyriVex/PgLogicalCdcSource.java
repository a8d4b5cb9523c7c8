/*
 * Supplies change-data-capture rows for one table from a PostgreSQL logical replication slot
 * decoded by test_decoding or wal2json. getSlotInfo looks up the slot's plugin once and, for each
 * table, peeks the first and last transaction ids still held in the slot, caching them under a
 * lower-cased table key. openStream finds the log position of a resume xid and opens a peek query
 * filtered to the table, handing the statement and result to a CdcReader with a plugin-specific
 * parser. acknowledge consumes the slot up to a checkpoint's last change and drops the table's
 * cache entry, so the next lookup peeks fresh ids. Only pg_logical_slot_get_changes in
 * consumeChanges removes changes; every other query only peeks.
 */
package SyriVex;

import java.util.Hashtable;

class PgLogicalCdcSource implements CdcSource
{
  public static final String XID_COLUMN = "xid";

  /**
   * Stands for no transaction. It is the start and end xid of a slot with nothing to peek, and the
   * resume point of an initial replication.
   */
  public static final String NO_XID = "-1";

  private DbConnection connection;

  private String slotName;

  /**
   * Null until getSlotInfo reads it; after a successful read it is kept for the life of the
   * object.
   */
  private String plugin;

  /**
   * Maps buildKey keys to SlotInfo. An entry lasts until acknowledge is called for that table.
   */
  private Hashtable cache = new Hashtable();

  public PgLogicalCdcSource(DbConnection connection, String slotName)
  {
    this.connection = connection;
    this.slotName = slotName;
  }

  public SlotInfo getSlotInfo(String catalog, String schema, String table) throws Exception
  {
    String cdcSql;
    OutputResult result = null;
    DbStatement statement;
    statement = null;

    // Checked on every call, before any query, even when the plugin is already known.
    if (PlatformUtil.isNullOrEmpty(slotName))
    {
      throw new SqlException("[PGSQL CDC]", "The 'LogicalReplicationSlot' property cannot be empty");
    }

    // If the slot is missing, plugin stays null, the check below throws, and the next call queries
    // again.
    if (plugin == null)
    {
      try
      {
        // quoteLiteral doubles single quotes, so a slot name like a'b becomes a''b inside the SQL
        // literal.
        cdcSql = "select plugin from pg_replication_slots where slot_name = '" + quoteLiteral(slotName) + "'";
        statement = connection.prepare(new StatementRequest(SqlString.encode(cdcSql), 1));
        result = connection.execute(statement, null, 8);
        if (result.next())
        {
          plugin = result.getString(0);
        }
      }
      catch (Exception x)
      {
        throw new SqlException("[PGSQL CDC]", "Failed to get the plugin", x);
      }
      finally
      {
        if (result != null) try { result.close(); } catch (Exception xx) {}
        if (statement != null) try { statement.close(); } catch (Exception xx) { }
      }
    }

    if (PlatformUtil.isNullOrEmpty(plugin))
    {
      throw new SqlException("[PGSQL CDC]", "The decoding plugin of slot cannot be empty");
    }
    else if (PlatformUtil.sameText(plugin,"test_decoding") || PlatformUtil.sameText(plugin,"wal2json"))
    {
      // Supported plugin, the CDC sql is built later
    }
    else
    {
      throw new SqlException("[PGSQL CDC]", "Unsupported decoding plugin: " + plugin);
    }

    // For example, catalog Db, schema Public and table Orders give the key "db.public.orders", and
    // a null or empty catalog gives "public.orders".
    String key = buildKey(catalog, schema, table);
    if (!cache.containsKey(key))
    {
      // Start xid
      SlotInfo slotInfo = new SlotInfo();
      slotInfo.schema = schema;
      slotInfo.table = table;
      try
      {
        cdcSql = "select xid from pg_logical_slot_peek_changes('" + quoteLiteral(slotName) + "', NULL, NULL) limit 1";
        statement = connection.prepare(new StatementRequest(SqlString.encode(cdcSql), 1));
        result = connection.execute(statement, null, 8);
        if (result.next())
        {
          slotInfo.startXid = result.getString(0);
        }
      }
      catch (Exception x)
      {
        throw new SqlException("[PGSQL CDC]", "Failed to get the CDC info", x);
      }
      finally
      {
        if (result != null) try { result.close(); } catch (Exception xx) {}
        if (statement != null) try { statement.close(); } catch (Exception xx) { }
      }

      // End xid
      try
      {
        // The end xid is queried only when a start xid was found; an empty slot gets NO_XID for
        // both.
        if(!PlatformUtil.isNullOrEmpty(slotInfo.startXid))
        {
          cdcSql = "select xid from pg_logical_slot_peek_changes('" + quoteLiteral(slotName) + "', NULL, NULL) order by lsn desc limit 1";
          statement = connection.prepare(new StatementRequest(SqlString.encode(cdcSql), 1));
          result = connection.execute(statement, null, 8);
          if (result.next())
          {
            slotInfo.endXid = result.getString(0);
          }
        }
        else
        {
          slotInfo.startXid = PgLogicalCdcSource.NO_XID;
          slotInfo.endXid = slotInfo.startXid;
        }
      }
      catch (Exception x)
      {
        throw new SqlException("[PGSQL CDC]", "Failed to get the CDC info", x);
      }
      finally
      {
        if (result != null) try { result.close(); } catch (Exception xx) {}
        if (statement != null) try { statement.close(); } catch (Exception xx) { }
      }

      // Stored only after both queries succeed; a failure throws before anything is cached.
      cache.put(key, slotInfo);
    }

    return (SlotInfo)cache.get(key);
  }

  @Override
  public void initialize(Object initialReplicationCheckpoint, Object state) throws Exception
  {
  }

  @Override
  public String getStartXid(String catalog, String schema, String table) throws Exception
  {
    // Goes through getSlotInfo, so a first call can run up to three queries.
    return this.getSlotInfo(catalog, schema, table).startXid;
  }

  @Override
  public String getEndXid(String catalog, String schema, String table) throws Exception
  {
    return this.getSlotInfo(catalog, schema, table).endXid;
  }

  @Override
  public String getXidColumn(String catalog, String schema, String table) throws Exception
  {
    return XID_COLUMN;
  }

  @Override
  public OutputResult openStream(DbStatement resultHandle, ParamList params) throws Exception
  {
    TableReference table = resultHandle.getRequest().getQuery().getTable();
    ColumnMeta[] columns= connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
    // getSlotInfo also rejects any unsupported plugin, so later only the two plugin branches can
    // run and sql is always set.
    SlotInfo slotInfo = getSlotInfo(table.getCatalog(), table.getSchema(), table.getName());
    String startXid = null;
    // The first parameter carries the xid saved by a previous run; a null, missing or empty value
    // means a first run.
    if (params == null || params.size() == 0 || params.get(0) == null || PlatformUtil.isNullOrEmpty((String)(params.get(0).getValue())))
    {
      // Initial replication: no xid is processed yet, so nothing anchors the stream and it reads
      // the slot from its start xid on
      startXid = PgLogicalCdcSource.NO_XID;
    }
    else
    {
      // Resume after suspense
      startXid = (String)(params.get(0).getValue());
    }

    // Without a start xid or a query plan there is nothing to stream
    if (slotInfo.startXid == null || resultHandle == null || resultHandle.getRequest() == null || resultHandle.getRequest().getQuery() == null || resultHandle.getRequest().getQuery().getTable() == null)
    {
      return new CdcReader(columns, null, null, null);
    }

    // Find lsn
    String lsn = null;
    String sql = null;
    OutputResult result = null;
    DbStatement statement = null;
    try
    {
      // xidLiteral admits only an optional minus sign followed by digits, such as 742 or -1, and
      // throws otherwise, which the catch reports as a failed lsn lookup. For NO_XID no row
      // matches and lsn stays null, so the stream below reads all of the table's peeked rows.
      sql = "select lsn from pg_logical_slot_peek_changes('" + quoteLiteral(slotName) + "', NULL, NULL) where xid=" + xidLiteral(startXid) + " order by lsn desc limit 1";
      statement = connection.prepare(new StatementRequest(SqlString.encode(sql), 1));
      result = connection.execute(statement, null, 8);
      if (result.next())
      {
        lsn = result.getString(0);
      }
    }
    catch (Exception x)
    {
      throw new SqlException("[PGSQL CDC]", "Failed to get the log lsn", x);
    }
    finally
    {
      if (result != null) try { result.close(); } catch (Exception xx) {}
      if (statement != null) try { statement.close(); } catch (Exception xx) { }
    }

    // Prefix of the rows that belong to the target table
    String tableToken = "table " + quoteIdentifier(table.getSchema()) + "." + quoteIdentifier(table.getName()) + ": ";

    sql = null;
    ChangeStream stream = null;

    // Test decoding
    if (PlatformUtil.sameText(plugin,"test_decoding"))
    {
      if (!PlatformUtil.isNullOrEmpty(lsn))
      {
        // With an lsn, the test_decoding query starts at that position inclusively and keeps only
        // rows whose data begins with tableToken.
        sql = MessageFormatter.format("select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL) where lsn >= '{1}' and data like '{2}%'", new String[]{quoteLiteral(slotName),quoteLiteral(lsn),quoteLiteral(tableToken)});
      }
      else
      {
        sql = MessageFormatter.format("select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL) where data like '{1}%'", new String[]{quoteLiteral(slotName),quoteLiteral(tableToken)});
      }

      stream = new TestDecodingStream(tableToken.length());
    }
    else if (PlatformUtil.sameText(plugin, "wal2json"))
    {
      // Wal2json
      if (!PlatformUtil.isNullOrEmpty(lsn))
      {
        // wal2json filters by table through its add-tables option rather than a data prefix, and
        // starts strictly after lsn.
        sql = MessageFormatter.format("select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL, 'add-tables', '{1}') where lsn > '{2}'", new String[]{quoteLiteral(slotName),quoteLiteral(table.getSchema() + "." + table.getName()),quoteLiteral(lsn)});
      }
      else
      {
        sql = MessageFormatter.format("select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL, 'add-tables', '{1}')", new String[]{quoteLiteral(slotName),quoteLiteral(table.getSchema() + "." + table.getName())});
      }

      stream = new Wal2JsonStream();
    }

    try
    {
      statement = connection.prepare(new StatementRequest(SqlString.encode(sql), 1));
      // On success the reader owns statement and result; they are closed here only when execution fails.
      result = connection.execute(statement, null, 0);
      return new CdcReader(columns, statement, result, stream);
    }
    catch (Exception x)
    {
      if (result != null) try { result.close(); } catch (Exception xx) {}
      if (statement != null) try { statement.close(); } catch (Exception xx) { }
      throw new SqlException("[PGSQL CDC]", "Failed to execute CDC replication", x);
    }
  }

  @Override
  public void acknowledge(String catalog, String schema, String table, Object checkpoint) throws Exception
  {
    // Resolves the plugin that consumeChanges reads, also when acknowledge is the first call
    getSlotInfo(catalog, schema, table);
    consumeChanges(checkpoint);

    // Reset the cache
    String key = buildKey(catalog, schema, table);
    if (cache.containsKey(key))
    {
      // Dropping the entry makes the next getSlotInfo peek new start and end xids from the
      // consumed slot.
      cache.remove(key);
    }
  }

  @Override
  public boolean isStreaming() { return true; }

  @Override
  public boolean isResumable() { return true; }

  @Override
  public boolean isBatched() { return false; }

  @Override
  public int compareOffset(String catalog, String schema, String table, Object checkpoint) throws Exception
  {
    if (checkpoint == null)
    {
      // A null checkpoint means there is no saved position, so replication restarts.
      return ReplicationStatus.RESTART;
    }

    // Worked cases: with a slot start of 105, checkpoint 103 differs by 2 and restarts, while
    // checkpoint 104 differs by 1 and resumes. Checkpoint "-1" resumes unless the slot is empty.
    // The checkpoint must be a String, since it is cast.
    String startXid = this.getStartXid(catalog, schema, table);
    if (startXid.equals(PgLogicalCdcSource.NO_XID))
    {
      return ReplicationStatus.NO_CHANGES;
    }
    else if (!checkpoint.equals(PgLogicalCdcSource.NO_XID) && PlatformUtil.parseXid(startXid, 0) - PlatformUtil.parseXid((String)checkpoint, 0) > 1)
    {
      // The checkpoint is more than one transaction behind the slot
      return ReplicationStatus.RESTART;
    }
    else
    {
      return ReplicationStatus.RESUME;
    }
  }

  private String buildKey(String catalog, String schema, String table)
  {
    // Lower-cases each part and skips a null or empty catalog or schema; table must not be null.
    StringBuilder buffer = new StringBuilder();

    if (!PlatformUtil.isNullOrEmpty(catalog))
    {
      buffer.append(catalog.toLowerCase()).append(".");
    }

    if (!PlatformUtil.isNullOrEmpty(schema))
    {
      buffer.append(schema.toLowerCase()).append(".");
    }

    buffer.append(table.toLowerCase());
    return buffer.toString();
  }

  private String quoteIdentifier(String identifier) throws SqlException
  {
    byte[] bytes = StringUtils.toBytes(identifier);
    boolean mixedCase = false;

    for (byte b : bytes)
    {
      // Only bytes 65 to 90, ASCII A to Z, trigger quoting: "orders" is returned as is, and
      // "Orders" is returned wrapped in double quotes.
      if (b >= 65 && b <= 90)
      {
        mixedCase = true;
        break;
      }
    }

    return (mixedCase ? "\"" + identifier + "\"" : identifier);
  }

  private static String quoteLiteral(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }

  private static String xidLiteral(String xid) throws SqlException
  {
    if (xid == null || !xid.matches("-?[0-9]+"))
    {
      throw new SqlException("[PGSQL CDC]", "Invalid transaction id: " + xid);
    }
    return xid;
  }

  private void consumeChanges(Object checkpoint) throws Exception
  {
    // Finds the last change of the checkpoint xid and reads its timestamp. Only if that change is
    // old enough does it consume the slot up to that change.
    if (checkpoint == null)
    {
      return;
    }

    // An empty or "-1" checkpoint has no changes to consume
    String checkpointXid = (String)checkpoint;
    if (checkpointXid.equals("") || checkpointXid.equals(PgLogicalCdcSource.NO_XID))
    {
      return;
    }

    String lsn = null;
    DbStatement statement = null;
    OutputResult result = null;
    try
    {
      // include-timestamp makes the peeked rows carry the time text that is cut out below.
      String sql = "select lsn, data from pg_logical_slot_peek_changes('" + quoteLiteral(slotName) + "', NULL, NULL, 'include-timestamp', 'true') " +
          "where xid=" + xidLiteral(checkpointXid) + " " +
          "order by lsn desc limit 1";
      statement = connection.prepare(new StatementRequest(SqlString.encode(sql), 1));
      result = connection.execute(statement, null, 8);
      boolean valid = true;
      if (result.next())
      {
        String data = result.getString(1);
        String startToken = null, endToken = null;
        // For test_decoding the timestamp lies between the first "(at " and the first ")". For
        // wal2json it lies between the timestamp key and the change key. When either token is
        // absent an error is thrown.
        if (PlatformUtil.sameText(plugin,"test_decoding"))
        {
          startToken = "(at ";
          endToken = ")";
        }
        else if (PlatformUtil.sameText(plugin,"wal2json"))
        {
          startToken = "\"timestamp\":\"";
          endToken = "\",\"change\":";
        }
        int startIndex = data.indexOf(startToken);
        int endIndex = data.indexOf(endToken);
        if (startIndex >= 0 && endIndex >= 0)
        {
          String timestamp = data.substring(startIndex + startToken.length(), endIndex);
          Timestamp changeTime = Timestamp.parse(timestamp);
          // lsn is set only when the change time is earlier than Timestamp.now() after shift(-5);
          // a newer change leaves lsn null and nothing is consumed.
          Timestamp fiveMinsBefore = Timestamp.now();
          fiveMinsBefore.shift(-5);
          if (changeTime.compareTo(fiveMinsBefore) < 0) lsn = result.getString(0);
        }
        else
        {
          throw new SqlException("[PGSQL CDC]", "The data of min LSN query result set is unexpected");
        }

        // Check if next row exists
        if (result.next())
        {
          valid = false;
        }
      }
      else
      {
        valid = false;
      }

      if (!valid)
      {
        throw new SqlException("[PGSQL CDC]", "The min LSN query result set is unexpected");
      }
    }
    catch (Exception x)
    {
      throw new SqlException("[PGSQL CDC]", "Failed to consume slot changes", x);
    }
    finally
    {
      if (result != null) try { result.close(); } catch (Exception xx) {}
      if (statement != null) try { statement.close(); } catch (Exception xx) { }
    }

    if (lsn == null)
    {
      return;
    }

    try
    {
      // pg_logical_slot_get_changes with lsn as its upto position consumes the slot's changes
      // through that point, so later peeks no longer return them.
      String sql = "select lsn from pg_logical_slot_get_changes('" + quoteLiteral(slotName) + "', '" + quoteLiteral(lsn) + "', NULL) order by lsn desc limit 1";
      statement = connection.prepare(new StatementRequest(SqlString.encode(sql), 1));
      result = connection.execute(statement, null, 8);
      if (result.next())
      {
        String lastLsn = result.getString(0);
      }
    }
    catch (Exception x)
    {
      throw new SqlException("[PGSQL CDC]", "Failed to consume slot changes", x);
    }
    finally
    {
      if (result != null) try { result.close(); } catch (Exception xx) {}
      if (statement != null) try { statement.close(); } catch (Exception xx) { }
    }
  }
}
