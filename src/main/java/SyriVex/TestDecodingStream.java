package SyriVex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a test_decoding row after its table prefix ("table s.t: "): INSERT: col[type]:value ...,
 * UPDATE: [old-key: ... new-tuple:] ..., DELETE: ... A value is null, a bare word (numbers,
 * booleans) or a quoted text with '' for a quote; a name may be double-quoted.
 */
class TestDecodingStream implements ChangeStream
{
  private final int prefixLength;

  public TestDecodingStream(int prefixLength)
  {
    this.prefixLength = prefixLength;
  }

  @Override
  public List<Map<String, String>> parse(String data) throws Exception
  {
    // The prefix is the table part; the first ": " then ends the change kind, as in "INSERT: ".
    String text = data.substring(prefixLength);
    int start = text.indexOf(": ") + 2;
    Map<String, String> row = new LinkedHashMap<String, String>();
    int i = start;
    // A '(' where a column name would start ends the columns.
    while (i < text.length() && text.charAt(i) != '(')
    {
      // An update's old key comes first, outside any quoted value; the new tuple's values replace it
      if (text.startsWith("old-key: ", i) || text.startsWith("new-tuple: ", i))
      {
        row.clear();
        i = text.indexOf(": ", i) + 2;
      }
      StringBuilder name = new StringBuilder();
      if (text.charAt(i) == '"')
      {
        i = readQuoted(text, i, '"', name);
      }
      else
      {
        // An unquoted name runs up to the '[' that opens its type.
        int end = text.indexOf('[', i);
        name.append(text, i, end);
        i = end;
      }
      // Skips the type: in "id[integer]:1" the value starts at "1".
      i = text.indexOf("]:", i) + 2;
      if (text.charAt(i) == '\'')
      {
        StringBuilder value = new StringBuilder();
        i = readQuoted(text, i, '\'', value);
        row.put(name.toString(), value.toString());
      }
      else
      {
        int end = text.indexOf(' ', i);
        // The last value runs to the end of the text.
        end = end < 0 ? text.length() : end;
        String value = text.substring(i, end);
        // Only the bare word null becomes null; the quoted 'null' stays text.
        row.put(name.toString(), value.equals("null") ? null : value);
        i = end;
      }
      // Steps over the space that separates columns.
      i++;
    }
    // A TRUNCATE, or a change without tuple data, gives no row
    return row.isEmpty() ? Collections.<Map<String, String>>emptyList() : Collections.singletonList(row);
  }

  /**
   * Reads the text quoted at i, a doubled quote standing for one, and gives the index after it.
   */
  private static int readQuoted(String text, int i, char quote, StringBuilder out) throws SqlException
  {
    // Starts past the opening quote: 'it''s' reads as it's.
    for (i++; i < text.length(); i++)
    {
      if (text.charAt(i) == quote)
      {
        if (i + 1 < text.length() && text.charAt(i + 1) == quote)
        {
          i++;
        }
        else
        {
          return i + 1;
        }
      }
      out.append(text.charAt(i));
    }
    throw new SqlException("[PGSQL CDC]", "Unterminated quoted text: " + text);
  }
}
