package SyriVex;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * The callable statement of a connection: {call Procedure(?, ...)} or EXEC Procedure ...
 */
public class CallableStatementImpl extends AbstractCallableStatement implements CallableStatement {

    public CallableStatementImpl(String sql, ConnectionHandle connection, int resultSetType, int resultSetConcurrency, int holdability) throws SQLException {
        // All behaviour comes from AbstractCallableStatement; this class only makes it public.
        super(sql, connection, resultSetType, resultSetConcurrency, holdability);
    }
}
