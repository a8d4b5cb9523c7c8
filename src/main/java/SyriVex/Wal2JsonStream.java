/*
 * Turns one wal2json message into one row map for each entry of its change array, in order, keyed
 * by column name with values as text.
 */
package SyriVex;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a wal2json (format 1) row, one transaction: {"change":[{"kind", "schema", "table",
 * "columnnames", "columntypes", "columnvalues", "oldkeys":{"keynames", "keyvalues"}}]}. An insert
 * or update gives its new values, a delete its old keys.
 */
class Wal2JsonStream implements ChangeStream
{
  /**
   * Exact BigDecimals keep numbers as they were written when turned back into text, so 1.10 stays
   * "1.10" instead of becoming 1.1.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
      .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

  @Override
  public List<Map<String, String>> parse(String data) throws Exception
  {
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    // A message without "change" gives a missing node, which iterates as empty, so the result is
    // an empty list.
    for (JsonNode change : MAPPER.readTree(data).path("change"))
    {
      // Any kind other than "delete" reads columnnames and columnvalues.
      boolean delete = "delete".equals(change.path("kind").asText());
      JsonNode names = delete ? change.path("oldkeys").path("keynames") : change.path("columnnames");
      JsonNode values = delete ? change.path("oldkeys").path("keyvalues") : change.path("columnvalues");
      Map<String, String> row = new LinkedHashMap<String, String>();
      // Names set the count; a name with no value at its index gets null.
      for (int i = 0; i < names.size(); i++)
      {
        JsonNode value = values.get(i);
        // A JSON null or missing value gives null, a string gives its text without quotes, and any
        // other value its JSON text: 42 gives "42", true gives "true".
        row.put(names.get(i).asText(), value == null || value.isNull() ? null : value.isTextual() ? value.textValue() : value.toString());
      }
      rows.add(row);
    }
    return rows;
  }
}
