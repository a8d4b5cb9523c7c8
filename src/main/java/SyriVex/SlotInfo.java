package SyriVex;

/**
 * The xid range that a replication slot holds for one table.
 */
class SlotInfo
{
  public String schema;

  public String table;

  /**
   * Xids are held as text, not numbers.
   */
  public String startXid;

  public String endXid;
}
