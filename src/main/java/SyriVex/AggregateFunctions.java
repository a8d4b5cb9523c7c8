package SyriVex;

public class AggregateFunctions {

    /**
     * COUNT, SUM, AVG, MIN, MAX and MEDIAN take the values of their argument over the rows.
     */
    public static boolean isAggregate(String name) {
        // Whole-name, case-insensitive match; null is never an aggregate.
        return name != null && name.toUpperCase().matches("COUNT|SUM|AVG|MIN|MAX|MEDIAN");
    }
}
