package SyriVex;

/**
 * Splits a connection string such as {@code Key=Value;Key2="quoted; value"} into its pairs.
 * A value in double or single quotes may hold ';' and '='; a doubled quote inside stands for one.
 * Empty pairs are skipped; a later pair of the same name wins.
 */
class ConnectionStringParser {
  /**
   * A null string gives an empty result; an unclosed quote takes the rest of the string as the
   * value.
   */
  static ParsedConnectionString parse(String s) {
    ParsedConnectionString result = new ParsedConnectionString();
    if (s == null) {
      return result;
    }
    int i = 0;
    int n = s.length();
    while (i < n) {
      int eq = i;
      // The name runs to the first '=' or ';', so a pair with no '=', such as "Flag;", gets an
      // empty value.
      while (eq < n && s.charAt(eq) != '=' && s.charAt(eq) != ';') {
        eq++;
      }
      String name = s.substring(i, eq).trim();
      StringBuilder value = new StringBuilder();
      i = eq;
      if (i < n && s.charAt(i) == '=') {
        i++;
        while (i < n && Character.isWhitespace(s.charAt(i))) {
          i++;
        }
        if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
          char q = s.charAt(i++);
          while (i < n) {
            char c = s.charAt(i++);
            if (c == q) {
              if (i < n && s.charAt(i) == q) {
                value.append(q);
                i++;
              } else {
                break;
              }
            } else {
              value.append(c);
            }
          }
          // Anything after the closing quote, up to the next ';', is dropped.
          while (i < n && s.charAt(i) != ';') {
            i++;
          }
        } else {
          int end = s.indexOf(';', i);
          if (end < 0) {
            end = n;
          }
          value.append(s.substring(i, end).trim());
          i = end;
        }
      }
      // Steps past the ';' that ended this pair, or past the end.
      i++;
      if (name.length() > 0) {
        result.put(name, value.toString());
      }
    }
    return result;
  }
}
