package SyriVex;

/**
 * What CdcSource.compareOffset answers for a checkpoint: replicate again from the start, go on
 * from the checkpoint, or nothing to read.
 */
class ReplicationStatus
{
  /**
   * Plain int codes 0 to 2, compared by value.
   */
  public static final int RESTART = 0;

  public static final int RESUME = 1;

  public static final int NO_CHANGES = 2;
}
