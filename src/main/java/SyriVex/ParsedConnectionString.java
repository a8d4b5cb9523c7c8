package SyriVex;

import java.util.TreeMap;

/**
 * The Key=Value pairs of a connection string; names are compared without regard to case.
 */
class ParsedConnectionString extends TreeMap<String, String> {
  ParsedConnectionString() {
    // With this order, keys that differ only in case are one entry, and a later put replaces the
    // earlier value.
    super(String.CASE_INSENSITIVE_ORDER);
  }
}
