package SyriVex;

import java.util.List;
import java.util.Map;

/**
 * Parses the data column of one row that a logical decoding plugin gives into the changed rows,
 * each a map of column name to the value's text (null for NULL): the new row of an insert or
 * update, the key of a delete.
 */
interface ChangeStream
{
  /**
   * One data value may give several rows, or an empty list when it holds none.
   */
  List<Map<String, String>> parse(String data) throws Exception;
}
