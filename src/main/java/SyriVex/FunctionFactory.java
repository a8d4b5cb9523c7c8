/*
 * Maps SQL function names to factories that build plan nodes for evaluating them. create looks a
 * name up case-insensitively in the FUNCTIONS table and returns an anonymous factory preset with
 * the table's canonical name, description, session context and result type. Its build later
 * switches on that canonical name to pick the evaluator. The JSON minimum, CURRENT_TIMESTAMP and
 * THIS_WEEK get dedicated classes, the five basic aggregates share one loop, and MEDIAN falls
 * through to the default branch.
 */
package SyriVex;

abstract class FunctionFactory {

  protected String name;
  protected SessionContext context;
  protected String description;
  String typeName;

  /**
   * Implementations read name and context here, so the setters must run first; create sets both.
   */
  public abstract PlanNode build() throws Exception;

  public void setContext(SessionContext context) {
    this.context = context;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * The SQL functions: name, description and the xs:type of the result.
   */
  static final String[][] FUNCTIONS = {
    {JsonMinFunction.FUNCTION_NAME, "The numeric minimum of the values, or of a JSON array at a path with [x].", "double"},
    {"CURRENT_TIMESTAMP", "The current time stamp as a datetime value.", "datetime"},
    {"THIS_WEEK", "The range from the start of this week to the start of the next one.", "datetime"},
    {"MEDIAN", "The median of the numeric values of a column.", "decimal"},
    {"COUNT", "The number of rows (*) or of the non-null values of a column.", "int"},
    {"SUM", "The sum of the numeric values of a column.", "decimal"},
    {"AVG", "The average of the numeric values of a column.", "decimal"},
    {"MIN", "The least value of a column.", "string"},
    {"MAX", "The greatest value of a column.", "string"},
  };

  /**
   * The factory of a SQL function for a session; null when there is no function of that name.
   */
  static FunctionFactory create(String name, SessionContext context) {
    for (String[] f : FUNCTIONS) {
      if (f[0].equalsIgnoreCase(name)) {
        FunctionFactory factory = new FunctionFactory() {
          @Override
          public PlanNode build() {
            // name holds the table's spelling, not the caller's, so the exact-case labels match.
            switch (this.name) {
              case JsonMinFunction.FUNCTION_NAME:
                return new JsonMinFunction() {
                  // JSON text as the first argument is the JSON node
                  @Override
                  public Object evaluate(QueryContext c, Object[] args) throws Exception {
                    // A trimmed string starting with [ or { is parsed as a JsonNode before the
                    // inherited evaluation; (?s) lets the rest span line breaks. Other arguments
                    // pass through unchanged.
                    if (args.length > 0 && args[0] instanceof String && ((String) args[0]).trim().matches("(?s)[\\[{].*")) {
                      args[0] = new JsonNode((String) args[0]);
                    }
                    return super.evaluate(c, args);
                  }
                };
              case "CURRENT_TIMESTAMP":
                return new CurrentTimestampFunction();
              case "THIS_WEEK":
                // The session context must be a ServiceRequest, or this cast throws
                // ClassCastException.
                return new ThisWeekDateRange((ServiceRequest) this.context);
              case "COUNT":
              case "SUM":
              case "AVG":
              case "MIN":
              case "MAX":
                return new PlanNode() {
                  // over the non-null values
                  @Override
                  public Object evaluate(QueryContext c, Object[] args) throws Exception {
                    // All five skip null arguments, so COUNT counts non-null values and an
                    // all-null input yields null for the other four.
                    int count = 0;
                    Object result = null;
                    for (Object v : args) {
                      if (v == null) {
                        continue;
                      }
                      count++;
                      if (name.equals("MIN") || name.equals("MAX")) {
                        // The comparison sign is flipped for MIN, so v replaces the result when it
                        // compares lower for MIN and higher for MAX. Ties keep the earlier value.
                        result = result == null || Expression.compareValues(v, result) * (name.equals("MIN") ? -1 : 1) > 0 ? v : result;
                      } else if (!name.equals("COUNT")) {
                        // SUM and AVG reject a non-numeric value outright instead of skipping it.
                        if (Expression.toNumber(v) == null) {
                          throw LicenseExceptionFactory.create("Function", "The value {0} is not a numeric.", new Object[]{v});
                        }
                        result = Expression.toNumber(v).add(result == null ? java.math.BigDecimal.ZERO : (java.math.BigDecimal) result);
                      }
                    }
                    // AVG divides the sum by the non-null count at DECIMAL64 precision; for
                    // example, 2, null, 4 give count 2, sum 6 and an average of 3. COUNT returns
                    // an int, possibly 0.
                    return name.equals("COUNT") ? count : name.equals("AVG") && result != null
                        ? ((java.math.BigDecimal) result).divide(java.math.BigDecimal.valueOf(count), java.math.MathContext.DECIMAL64) : result;
                  }
                };
              default:
                return new PlanNode() {
                  @Override
                  public Object evaluate(QueryContext c, Object[] args) throws Exception {
                    java.util.List<NumericValue> values = new java.util.ArrayList<NumericValue>();
                    for (Object v : args) {
                      // Any non-null, non-numeric value fails the whole median, while nulls are
                      // dropped.
                      if (v != null && Expression.toNumber(v) == null) {
                        throw LicenseExceptionFactory.create("Function", "The value {0} is not a numeric.", new Object[] { v });
                      }
                      if (v != null) {
                        values.add(new NumericValue(Expression.toNumber(v)));
                      }
                    }
                    // With no numeric values the result is null, and the selector is not called.
                    return values.isEmpty() ? null : new MedianSelector().medianScaled(values, java.sql.Types.DECIMAL).getValue();
                  }
                };
            }
          }
        };
        // typeName has no setter, so it is assigned directly.
        factory.setName(f[0]);
        factory.setDescription(f[1]);
        factory.setContext(context);
        factory.typeName = f[2];
        return factory;
      }
    }
    return null;
  }
  
}
