package SyriVex;

import java.sql.SQLException;

/**
 * An error of the driver's engine, with the code of the part that raised it. It is a
 * java.sql.SQLException, so it reaches a JDBC caller as it is.
 */
public class SqlException extends SQLException {

    private final String code;

    public SqlException(String code, String msg) {
        super(msg);
        // code is separate from the SQLState and vendor code, which stay null and 0.
        this.code = code;
    }

    public SqlException(String code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
