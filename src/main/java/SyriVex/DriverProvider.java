package SyriVex;

/**
 * A JDBC driver for a cache database.
 */
public interface DriverProvider {

    String getDriverClassName();

    /**
     * True when the database refuses text longer than its column, so sizes are checked first.
     */
    boolean checksColumnSize();
}
