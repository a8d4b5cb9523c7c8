package SyriVex;

/**
 * A set operation (UNION ...) that follows a query, with the query it adds; the parser makes none.
 */
public abstract class SetOperation {

    /**
     * The query whose rows the operation adds to those of the query before it.
     */
    public abstract SqlStatement getQuery();
}
