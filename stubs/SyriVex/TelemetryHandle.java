package SyriVex;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * STAND-IN for the licence server's usage telemetry: it only counts in memory and sends nothing.
 * Kinds: 1 selects, 2 modifications, 4 scanned rows.
 */
class TelemetryHandle {
  private final AtomicLongArray counts = new AtomicLongArray(8);

  void record(Object session, int kind, int count) {
    counts.addAndGet(kind, count);
  }

  long getCount(int kind) {
    return counts.get(kind);
  }
}
