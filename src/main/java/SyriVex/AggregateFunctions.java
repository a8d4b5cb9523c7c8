package SyriVex;

public class AggregateFunctions {

    /**
     * MEDIAN is the one aggregate function: it takes the values of its argument over the rows.
     */
    public static boolean isAggregate(String name) {
        return "MEDIAN".equalsIgnoreCase(name);
    }
}
