package SyriVex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A message of the host's message service: named text values.
 */
public class Message
{
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  public void put(String name, String value)
  {
    values.put(name, value);
  }

  public String getString(String name)
  {
    return values.get(name);
  }

  /**
   * The names that match the pattern (* and ?), in the order they were put.
   */
  public Vector keys(String pattern)
  {
    Vector names = new Vector();
    for (String name : values.keySet())
    {
      if (WildcardMatcher.matches(name, pattern, false))
      {
        names.add(name);
      }
    }
    return names;
  }
}
