package SyriVex;

import java.sql.SQLException;

/**
 * Turns the engine's messages and errors into the SQLExceptions a JDBC caller gets.
 */
public class ExceptionFactory {

    public static SQLException toSQLException(String message) {
        return new SqlException("JDBC", message);
    }

    /**
     * An SQLException as it is; any other error as an SQLException with its text.
     */
    public static SQLException wrap(Exception e) {
        // An SQLException is passed through unwrapped so its state and code survive; any other
        // error is kept as the cause.
        return e instanceof SQLException ? (SQLException) e : new SqlException("JDBC", ExceptionFormatter.format(e), e);
    }
}
