/*
 * Implements JDBC callable-statement calls to stored procedures on top of BasePreparedStatement,
 * mapping parameter indexes and names through parameter metadata that is built on first use.
 * Setters and registerOutParameter write ParamValue entries into the statement's parameter list.
 * prepare() pads that list with null placeholders up to the parameter count, so each position can
 * be set in any order. Each execute variant swaps in a copy without the placeholders, runs the
 * base statement, puts the padded list back, then tries to capture an output result set. The typed
 * output getters check the parameter's mode and read the value by name from that result set, so
 * they need a prior execute.
 */
package SyriVex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class AbstractCallableStatement extends BasePreparedStatement
{
    /**
     * Built once by getParameterMetaData and reused. resolveParameterName reads this field
     * directly, so it depends on an earlier call to the getter.
     */
    private ParameterMetaData parameterMetaData = null;
    /**
     * Output values captured by fetchResultSet after an execute. Every typed getter reads from it,
     * and closeResultSet, called from clearParameters, sets it back to null.
     */
    private ResultSet resultSet = null;
    /**
     * Upper-cased names passed to setNull(String, ...). removeNamedParameter uses it to spot a
     * repeated null for the same name, and clearParameters empties it.
     */
    private HashSet<String> namedParameters = new HashSet();
    
    /**
     * When true, findParameterIndex throws for an unknown name. When false, it returns -1 and the
     * named setters skip the value without error.
     */
    private boolean validateParameters = false;
    /**
     * Binding expressions captured together with the metadata. resolveParameterName uses their
     * text to pick up names written with a leading @.
     */
    private List<LiteralExpression> storedProcParameters = null;


    
    
    /**
     * The validation flag is read only here, so a later change to the setting does not affect a
     * statement that already exists.
     */
    public AbstractCallableStatement(String sql, ConnectionHandle conn, int resultSetType, int resultSetConcurrency, int hold) throws SQLException
    {
        super(sql, conn, 2, resultSetType, resultSetConcurrency, hold);
        
        
        // The global setting, default false, is passed to getFlag as the fallback value for the
        // request's own flag of the same name.
        validateParameters = conn.serviceRequest.getFlag("ValidateStoredProcedureParameters", Settings.getBoolean("ValidateStoredProcedureParameters", false));
        
    }
    
    
    @Override
    public boolean execute() throws SQLException
    {
        // The null placeholders left by prepare() are removed before the base statement runs, and
        // the padded list is put back afterwards, so later positional sets keep their slots.
        ParamList padded = collectParameters();
        boolean execute;
        try
        {
            execute = super.execute();
        }
        finally
        {
            statement.setParameters(padded);
        }
        // Reached only when the base execute succeeds. The output result set is captured after the
        // padded list is back in place.
        fetchResultSet();
        return execute;
    }

    
    @Override
    public ResultSet executeQuery() throws SQLException
    {
        ParamList padded = collectParameters();
        ResultSet result;
        try
        {
            result = super.executeQuery();
        }
        finally
        {
            statement.setParameters(padded);
        }
        try
        {
            // If capturing the output result set fails, the query result is closed before the
            // error is rethrown, because the caller never receives it. A failure in close is
            // ignored, so the original error is the one reported.
            fetchResultSet();
        }
        catch (SQLException e)
        {
            if (result != null)
            {
                try
                {
                    result.close();
                }
                catch (Exception ignore) {}
            }
            throw e;
        }
        return result;
    }
    
    
    
    @Override
    public int executeUpdate() throws SQLException
    {
        ParamList padded = collectParameters();
        int update;
        try
        {
            update = super.executeUpdate();
        }
        finally
        {
            statement.setParameters(padded);
        }
        // Follows the same pattern as execute: a failing update still restores the padded list and
        // skips fetchResultSet.
        fetchResultSet();
        return update;
    }
    
    
    /**
     * The unsupported accessors throw at once through ExceptionFactory, without checking the index
     * or the state of the statement.
     */
    public Array getArray(int parameterIndex) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Array type parameters are not currently supported"));
    }
    
    
    
    public Array getArray(String parameterName) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Array type parameters are not currently supported"));
    }
    
    
    
    /**
     * Indexed getters share one path. checkOutputParameter checks the range and requires mode OUT
     * or INOUT, the index is mapped to its metadata name, and the value is read from resultSet by
     * that column name. For example, if parameter 2 is named total, the value comes from column
     * total.
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        checkOutputParameter(parameterIndex);
        String name = getParameterNameAt(parameterIndex);
        // resultSet is assigned only by fetchResultSet, so a getter called before an execute that
        // produced output has no result set to read.
        return resultSet.getBigDecimal(name);
    }
    
    
    
    /**
     * The scale is passed unchanged to the result set's scaled getter.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        checkOutputParameter(parameterIndex);
        String name = getParameterNameAt(parameterIndex);
        return resultSet.getBigDecimal(name, scale);
    }
    
    
    
    /**
     * Named getters check the name against the metadata case-insensitively but read the column
     * with the caller's own spelling. The result set must therefore accept that spelling.
     */
    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        checkNamedParameter(parameterName);
        return resultSet.getBigDecimal(parameterName);
    }
    
    
    
    public Blob getBlob(int parameterIndex) throws SQLException
    {
        checkOutputParameter(parameterIndex);
        String name = getParameterNameAt(parameterIndex);
        return resultSet.getBlob(name);
    }
    
    
    
    public Blob getBlob(String s) throws SQLException
    {
        checkNamedParameter(s);
        return resultSet.getBlob(s);
    }
    
    
    
    public boolean getBoolean(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getBoolean(name);
    }
    
    
    
    public boolean getBoolean(String s) throws SQLException
    {
        checkNamedParameter(s);
        return resultSet.getBoolean(s);
    }
    
    
    
    public byte getByte(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getByte(name);
    }
    
    
    
    public byte getByte(String s) throws SQLException
    {
        checkNamedParameter(s);
        return resultSet.getByte(s);
    }
    
    
    
    public byte[] getBytes(int i) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public byte[] getBytes(String string) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public Reader getCharacterStream(int i) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
    
    
    
    public Reader getCharacterStream(String string) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
    
    
    
    public Clob getClob(int i) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    public Clob getClob(String string) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    public Date getDate(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getDate(name);
    }
    
    
    
    /**
     * The Calendar is handed to the result set getter here, unlike the date and time setters,
     * which drop it.
     */
    public Date getDate(int i, Calendar clndr) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getDate(name, clndr);
    }
    
    
    
    public Date getDate(String s) throws SQLException
    {
        checkNamedParameter(s);
        return resultSet.getDate(s);
    }
    
    
    
    public Date getDate(String string, Calendar clndr) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getDate(string, clndr);
    }
    
    
    
    public double getDouble(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getDouble(name);
    }
    
    
    
    public double getDouble(String string) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getDouble(string);
    }
    
    
    
    public float getFloat(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getFloat(name);
    }
    
    
    
    public float getFloat(String string) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getFloat(string);
    }
    
    
    
    public int getInt(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getInt(name);
    }
    
    
    
    public int getInt(String string) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getInt(string);
    }
    
    
    
    public long getLong(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getLong(name);
    }
    
    
    
    public long getLong(String string) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getLong(string);
    }
    
    
    
    public Reader getNCharacterStream(int i) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
    
    
    
    public Reader getNCharacterStream(String string) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
    
    
    
    public NClob getNClob(int i) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    public NClob getNClob(String string) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    /**
     * Delegates to getString, so national strings follow the same output checks and column lookup.
     */
    public String getNString(int i) throws SQLException
    {
        return getString(i);
    }
    
    
    
    public String getNString(String string) throws SQLException
    {
        return getString(string);
    }
    
    
    
    /**
     * The mode is checked here and again inside getStoredProcObject, which converts the value by
     * the parameter's SQL type.
     */
    public Object getObject(int i) throws SQLException
    {
        checkOutputParameter(i);
        return getStoredProcObject(getParameterNameAt(i));
    }
    
    
    
    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public Object getObject(String string) throws SQLException
    {
        checkNamedParameter(string);
        return getStoredProcObject(string);
    }
    
    
    
    public Object getObject(String string, Map<String, Class<?>> map) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        // Built on first use and cached. The bindings are captured at the same time, so
        // storedProcParameters stays null until this branch has run once.
        if (parameterMetaData == null)
        {
            // Only a StoredProcedureStatement can supply procedure metadata, so any other
            // statement type fails here.
            if (!(statement instanceof StoredProcedureStatement))
            {
                throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("No prepared statement to execute."));
            }
            ProcedureMetadata meta;
            try
            {
                meta = ((StoredProcedureStatement)statement).getInputParams();
                storedProcParameters = ((StoredProcedureStatement)statement).getBindings();
            }
            catch (Exception ex)
            {
                throw ExceptionFactory.wrap(ex);
            }
            // The connection's class factory builds the metadata object. Other methods cast it to
            // ParameterMetaDataImpl for name, type, mode and index lookups.
            parameterMetaData = connection.createClassFactory().createCallableParameterMetaData(meta);
        }
        return parameterMetaData;
    }
    
    
    
    public Ref getRef(int i) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public Ref getRef(String string) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public RowId getRowId(int i) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public RowId getRowId(String string) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public short getShort(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getShort(name);
    }
    
    
    
    public short getShort(String string) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getShort(string);
    }
    
    
    
    public SQLXML getSQLXML(int i) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public SQLXML getSQLXML(String string) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public String getString(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getString(name);
    }
    
    
    
    public String getString(String string) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getString(string);
    }
    
    
    
    public Time getTime(int i, Calendar clndr) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getTime(name, clndr);
    }
    
    
    
    public Time getTime(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getTime(name);
    }
    
    
    
    public Time getTime(String string) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getTime(string);
    }
    
    
    
    public Time getTime(String string, Calendar clndr) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getTime(string, clndr);
    }
    
    
    
    public Timestamp getTimestamp(int i) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getTimestamp(name);
    }
    
    
    
    public Timestamp getTimestamp(int i, Calendar clndr) throws SQLException
    {
        checkOutputParameter(i);
        String name = getParameterNameAt(i);
        return resultSet.getTimestamp(name, clndr);
    }
    
    
    
    public Timestamp getTimestamp(String string, Calendar clndr) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getTimestamp(string, clndr);
    }
    
    
    
    public Timestamp getTimestamp(String string) throws SQLException
    {
        checkNamedParameter(string);
        return resultSet.getTimestamp(string);
    }
    
    
    
    public URL getURL(int i) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public URL getURL(String string) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    

    @Override
    public boolean isClosed() throws SQLException
    {
        // The statement counts as closed when there is no connection or service request, or when
        // the request is no longer active. The statement's own state is not consulted.
        ServiceRequest request = connection == null ? null : connection.serviceRequest;
        if (request != null)
            return !request.isActive();
        return true;
    }

    
    /**
     * Pooling is always reported as off, and setPoolable throws.
     */
    @Override
    public boolean isPoolable() throws SQLException
    {
        return false;
    }

    
    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    

    /**
     * The type name is ignored, and registration goes through the two-argument form.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        registerOutParameter(parameterIndex, sqlType);
    }

    
    /**
     * The scale is ignored, as in the other registerOutParameter overloads that take an extra
     * argument.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        registerOutParameter(parameterIndex, sqlType);
    }
    
    
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        // The order of steps matters. The mode check rejects IN-only parameters, the SQL type is
        // then recorded in the metadata, and only after that is the list slot rewritten as an
        // output entry.
        checkOutputParameter(parameterIndex);
        ((ParameterMetaDataImpl)getParameterMetaData()).setOutParameterType(parameterIndex, sqlType);
        registerOutParam(parameterIndex, sqlType);
    }
    
    
    
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        registerOutParameter(parameterName, sqlType);
    }
   

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        registerOutParameter(parameterName, sqlType);
    }
    

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        // An unknown name throws from getParameterIndex before anything is registered, whatever
        // the validation flag says.
        registerOutParameter(getParameterIndex(parameterName), sqlType);
    }

    
    
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("ASCII stream parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("ASCII stream parameters are not currently supported"));
    }
   
    
    
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("ASCII stream parameters are not currently supported"));
    }
    
    
    
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("ASCII stream parameters are not currently supported"));
    }
    
    
    
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("ASCII stream parameters are not currently supported"));
    }
    
    
    
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("ASCII stream parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        // Indexed setters check the range first. That check also loads the metadata that
        // resolveParameterName later reads from its field.
        checkParameterIndex(parameterIndex);
        setParameter(parameterIndex, x, Types.DECIMAL);
    }
    
    
    
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
        // A named setter does nothing when the name is unknown and validation is off. With
        // validation on, the lookup throws.
        setNamedParameter(parameterName, x, Types.DECIMAL);
    }
    
    
    
    @Override
    public void setBinaryStream(int i, InputStream in) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Binary stream parameters are not currently supported"));
    }

    
    
    @Override
    public void setBinaryStream(int i, InputStream in, int i1) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Binary stream parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setBinaryStream(int i, InputStream in, long i1) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Binary stream parameters are not currently supported"));
    }
    
    
    
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Binary stream parameters are not currently supported"));
    }
    
    
    
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Binary stream parameters are not currently supported"));
    }
    
    
    
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Binary stream parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setBlob(int i, InputStream in, long i1) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Blob type parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setBlob(int i, InputStream in) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Blob type parameters are not currently supported"));
    }
    
    
    
    public void setBlob(String parameterName, Blob x) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Blob type parameters are not currently supported"));
    }
    
    
    
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Blob type parameters are not currently supported"));
    }
    
    
    
    public void setBlob(String parameterName, InputStream x) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Blob type parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setBoolean(int i, boolean bln) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, bln, Types.BOOLEAN);
    }
    
    
    
    public void setBoolean(String string, boolean bln) throws SQLException
    {
        setNamedParameter(string, bln, Types.BOOLEAN);
    }
    
    
    
    @Override
    public void setByte(int i, byte i1) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, i1, Types.TINYINT);
    }
    
    
    
    public void setByte(String string, byte i) throws SQLException
    {
        setNamedParameter(string, i, Types.TINYINT);
    }
    
    
    
    @Override
    public void setBytes(int i, byte[] bytes) throws SQLException
    {
        checkParameterIndex(i);
        // The bytes are stored as a stream in the parameter list.
        setParameter(i, bytes, Types.BINARY);
    }
    
    
    
    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
        setNamedParameter(parameterName, x, Types.BINARY);
    }
    
    
    
    @Override
    public void setCharacterStream(int i, Reader reader) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setCharacterStream(int i, Reader reader, long l) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
 
    
    
    @Override
    public void setCharacterStream(int i, Reader reader, int i1) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
    
    
    public void setCharacterStream(String parameterName, Reader x) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
   
    
    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
    
    
    
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }

    @Override
    public void setClob(int i, Reader reader) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setClob(int i, Reader reader, long l) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    public void setClob(String parameterName, Reader reader, long length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    public void setClob(String parameterName, Reader x) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    public void setClob(String parameterName, Clob x) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setDate(int i, Date date) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, date, Types.DATE);
    }
    
    
    @Override
    public void setDate(int i, Date date, Calendar clndr) throws SQLException
    {
        checkParameterIndex(i);
        // The caller's Date is bound as given and left unchanged; as in BasePreparedStatement, the
        // Calendar is not applied. The same applies to the Time and Timestamp overloads.
        setParameter(i, date, Types.DATE);
    }
    
    
    
    public void setDate(String string, Date date) throws SQLException
    {
        setNamedParameter(string, date, Types.DATE);
    }
    
    
    
    public void setDate(String string, Date date, Calendar clndr) throws SQLException
    {
        setNamedParameter(string, date, Types.DATE);
    }
    
    
    
    @Override
    public void setDouble(int i, double d) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, d, Types.DOUBLE);
    }
    
    
    
    public void setDouble(String string, double d) throws SQLException
    {
        setNamedParameter(string, d, Types.DOUBLE);
    }
    
    
    
    @Override
    public void setFloat(int i, float f) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, f, Types.FLOAT);
    }
    
    
    
    public void setFloat(String string, float f) throws SQLException
    {
        setNamedParameter(string, f, Types.FLOAT);
    }
    
    
    
    @Override
    public void setInt(int i, int i1) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, i1, Types.INTEGER);
    }
    
    
    
    public void setInt(String string, int i) throws SQLException
    {
        setNamedParameter(string, i, Types.INTEGER);
    }
    
    
    
    @Override
    public void setLong(int i, long i1) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, i1, Types.BIGINT);
    }
    
    
    
    public void setLong(String string, long i) throws SQLException
    {
        setNamedParameter(string, i, Types.BIGINT);
    }
    
    
    
    @Override
    public void setNCharacterStream(int i, Reader reader) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setNCharacterStream(int i, Reader reader, long l) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
    
    
    
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
    
    
    
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Character stream parameters are not currently supported"));
    }
   
    
    @Override
    public void setNClob(int i, NClob nc) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setNClob(int i, Reader reader, long l) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
   
    
    
    @Override
    public void setNClob(int i, Reader reader) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    public void setNClob(String string, NClob nc) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    public void setNClob(String string, Reader reader, long l) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Clob type parameters are not currently supported"));
    }
    
    
    
    @Override
    public void setNString(int i, String string) throws SQLException
    {
        // Delegates to setString, so the value is bound as VARCHAR.
        setString(i, string);
    }
    
    
    
    public void setNString(String string, String string1) throws SQLException
    {
        setString(string, string1);
    }
    
    
    
    @Override
    public void setNull(int i, int i1, String string) throws SQLException
    {
        // The indexed setNull overloads go straight to the base class, without the range check
        // that the other indexed setters perform.
        super.setNull(i, i1, string);
    }
    
    
    
    @Override
    public void setNull(int i, int i1) throws SQLException
    {
        super.setNull(i, i1);
    }
    
    
    
    public void setNull(String string, int i) throws SQLException
    {
        // A null is bound by name through the base class, then removeNamedParameter drops a
        // duplicate entry if the same name was set to null before.
        super.bindParameter(string, null, i);
        removeNamedParameter(string);
    }

   
    
    public void setNull(String string, int i, String string1) throws SQLException
    {
        super.bindParameter(string, null, i);
        removeNamedParameter(string);
    }
    
    
    
    @Override
    public void setObject(int i, Object o, int i1, int i2) throws SQLException
    {
        // The target SQL type and scale are ignored. The type is inferred from the value's class,
        // as in setObject(int, Object).
        setObject(i, o);
    }
    
    
    
    @Override
    public void setObject(int i, Object o, int i1) throws SQLException
    {
        setObject(i, o);
    }
    
    
    
    @Override
    public void setObject(int i, Object object) throws SQLException
    {
        checkParameterIndex(i);
        // The type comes from the runtime class of the value; a null object is bound as a null of
        // type NULL.
        setParameter(i, object, object == null ? Types.NULL : SqlTypes.toJdbcType(ClassMapper.mapClass(object.getClass())));
    }
    
    
    
    public void setObject(String string, Object o) throws SQLException
    {
        // The named setObject variants ignore any type or scale argument and infer the type from
        // the value's class. A null value binds as Types.NULL.
        setNamedParameter(string, o, o == null ? Types.NULL : SqlTypes.toJdbcType(ClassMapper.mapClass(o.getClass())));
    }
    
    
    
    public void setObject(String string, Object o, int i) throws SQLException
    {
        setNamedParameter(string, o, o == null ? Types.NULL : SqlTypes.toJdbcType(ClassMapper.mapClass(o.getClass())));
    }
    
    
    
    public void setObject(String string, Object o, int i, int i1) throws SQLException
    {
        setNamedParameter(string, o, o == null ? Types.NULL : SqlTypes.toJdbcType(ClassMapper.mapClass(o.getClass())));
    }
    
    
    
    @Override
    public void setPoolable(boolean bln) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    @Override
    public void setRowId(int i, RowId rowId) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    
    
    public void setRowId(String string, RowId x) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }

    @Override
    public void setShort(int i, short i1) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, i1, Types.SMALLINT);
    }
    
    
    
    public void setShort(String string, short i) throws SQLException
    {
        setNamedParameter(string, i, Types.SMALLINT);
    }
    
    
    
    @Override
    public void setSQLXML(int i, SQLXML sqlxml) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
   
    
    public void setSQLXML(String string, SQLXML x) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }
    
    

    @Override
    public void setString(int i, String string) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, string, Types.VARCHAR);
    }
    
    
    
    public void setString(String string, String string1) throws SQLException
    {
        setNamedParameter(string, string1, Types.VARCHAR);
    }
    
    
    
    @Override
    public void setTime(int i, Time time, Calendar clndr) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, time, Types.TIME);
    }
    
    
    
    @Override
    public void setTime(int i, Time time) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, time, Types.TIME);
    }
    
    
    
    public void setTime(String string, Time time, Calendar clndr) throws SQLException
    {
        setNamedParameter(string, time, Types.TIME);
    }
    
    
    
    public void setTime(String string, Time time) throws SQLException
    {
        setNamedParameter(string, time, Types.TIME);
    }
    
    
    
    @Override
    public void setTimestamp(int i, Timestamp tmstmp, Calendar clndr) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, tmstmp, Types.TIMESTAMP);
    }
    
    
    
    @Override
    public void setTimestamp(int i, Timestamp tmstmp) throws SQLException
    {
        checkParameterIndex(i);
        setParameter(i, tmstmp, Types.TIMESTAMP);
    }
    
    
    
    public void setTimestamp(String string, Timestamp x) throws SQLException
    {
        setNamedParameter(string, x, Types.TIMESTAMP);
    }
    
    
    
    public void setTimestamp(String string, Timestamp tmstmp, Calendar clndr) throws SQLException
    {
        setNamedParameter(string, tmstmp, Types.TIMESTAMP);
    }

    
    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        // Delegates to the base class, unlike the named overload, which throws.
        super.setURL(parameterIndex, x);
    }
    

    public void setURL(String parameterName, URL val) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }

    
    @Override
    public <T> T unwrap(Class<T> type) throws SQLException
    {
        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));
    }

    
    public boolean wasNull() throws SQLException
    {
        // Returns false when there is no output result set, and otherwise reports on the last read
        // from resultSet. getStoredProcObject reads the column with getObject first, so when it
        // returns null, wasNull reflects that read.
        return resultSet != null && resultSet.wasNull();
    }
    

    public <T> T getObject(int i, Class<T> type) throws SQLException {
        // Throws the unchecked UnsupportedOperationException rather than a SQLException like the
        // other unsupported methods.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public <T> T getObject(String i, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }    
    
    @Override
    public void clearParameters() throws SQLException
    {
        // The null-name record and the base parameters are cleared first. The output result set is
        // closed at the end, so output getters need a fresh execute afterwards.
        namedParameters.clear();
        super.clearParameters();
        // The cleared list is padded again as prepare() does, so positional slots stay in place.
        int size = getParameterMetaData().getParameterCount();
        while (statement.getParameters().size() < size)
            statement.getParameters().add(null);
        closeResultSet();
    }
    
    
    public Object getStoredProcObject(String name) throws SQLException
    {
        // Returns the value boxed according to the SQL type held in the metadata. A SQL NULL
        // returns null before the type switch is reached.
        checkNamedParameter(name);
        
        if (resultSet.getObject(name) == null)
            return null;
        
        int index = getParameterIndex(name);
        // TINYINT and SMALLINT come back as Integer, FLOAT and REAL as Float, and any type not
        // listed as String.
        switch (((ParameterMetaDataImpl)getParameterMetaData()).getSqlType(index))
        {
            case Types.BIT:
            case Types.BOOLEAN:
                // Each typed getter runs the named checks again and reads the same column once
                // more.
                return getBoolean(name);

            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return getInt(name);

            case Types.BIGINT:
                return getLong(name);

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                // Binary output types are rejected even when their value is not null.
                throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Feature is not supported."));

            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return getString(name);

            case Types.NUMERIC:
            case Types.DECIMAL:
            {
                // Decimal values are parsed from their string form. For example, "12.50" gives
                // BigDecimal 12.50, an empty string gives 0, and text that does not parse throws
                // with the parameter name in the message.
                String value = getString(name);
                if (value != null)
                {
                    if (value.length() == 0)
                    {
                        return new BigDecimal(0);
                    }
                    try
                    {
                        return new BigDecimal(value);
                    }
                    catch (NumberFormatException e)
                    {
                        throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Bad number format: [{0}].", name, name));
                    }
                }
                // Reached when getString returns null for the column.
                return null;
            }

            case Types.FLOAT:
            case Types.REAL:
                return getFloat(name);

            case Types.DOUBLE:
                return getDouble(name);

            case Types.DATE:
                return getDate(name);

            case Types.TIME:
                return getTime(name);

            case Types.TIMESTAMP:
                return getTimestamp(name);

            default:
                return getString(name);
        }
    }    

    @Override
    protected void prepare() throws SQLException
    {
        String sql = statement.getQuery().getSql();
        trace("Prepare: [" + sql + "]");
        
        try
        {
            if (statement == null)
                throw LicenseExceptionFactory.createOfKind("ExecutionException", "Invalid query [{0}].", new Object[] { "" });
            
            try
            {
                statement.prepare();
            }
            catch (Exception e)
            {
                throw ExceptionFactory.wrap(e);
            }
            // Example: with four procedure parameters and one entry already in the list, three
            // nulls are appended, giving slots 0 to 3 for indexes 1 to 4. This is also the first
            // metadata call, so it caches storedProcParameters.
            int size = getParameterMetaData().getParameterCount();
            while (statement.getParameters().size() < size)
                statement.getParameters().add(null);
        }
        catch (Exception e)
        {
            throw ExceptionFactory.wrap(e);
        }
    }
    
    @Override
    protected int getKind()
    {
        // Reports the call kind of statement to the base class.
        return AbstractStatement.STATEMENT_CALL;
    }
    
    
    /**
     * Unset slots are null placeholders added by prepare(). They are dropped so that only bound or
     * registered parameters go to execution. The compacted list stands in for the padded one,
     * which is returned for the caller to put back after the run.
     */
    private ParamList collectParameters()
    {
        final ParamList padded = statement.getParameters();
        final ParamList paramList = new ParamList();
        // For example, [a, null, c] is compacted to [a, c], keeping the relative order of the
        // entries that are set.
        for (final ParamValue p : padded)
        {
            if (p != null)
                paramList.add(p);
        }
        statement.setParameters(paramList);
        return padded;
    }

    
    private String resolveParameterName(final int i, final String name) throws SQLException
    {
        // Output-only parameters are rejected before any name is chosen.
        int type = parameterMetaData.getParameterMode(i);
        if (type != ParameterMetaData.parameterModeIn && type != ParameterMetaData.parameterModeInOut)
            throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Parameter at index [{0}] is not an input parameter.", i));
        
        // Bindings are zero-based, while parameter indexes start at 1. An index past the end of
        // the bindings skips this step.
        int x = i - 1;
        if (storedProcParameters != null && x < storedProcParameters.size())
        {
            // A binding written as "@qty" yields the name "qty". Other binding texts fall through
            // to the checks below.
            String v = storedProcParameters.get(x).getText();
            
            if (v.startsWith("@"))
            {
                return v.substring(1);
            }
        }
        // When the query has a target, the index itself becomes the name, such as "3" for index 3.
        if ((statement == null) || (statement.getQuery() == null) || (statement.getQuery().getTarget() != null))
            return i + "";
        if (name == null)
            return getParameterNameAt(i);
        // An array element name such as "items#2" is stored under the base name "items".
        if (hasIndexMarker(name))
            return name.substring(0, name.indexOf('#'));
        return name;
    }
    
    
    private void setNamedParameter(String parameter, Object value, int sqlType) throws SQLException
    {
        int arrayIndex = -1;
        // A "#" marker selects an array element. For example, "items#2" parses to 2 and matches
        // the array parameter named items. Without a marker, arrayIndex stays -1 and the whole
        // value is set.
        if (hasIndexMarker(parameter))
            arrayIndex = parseIndex(parameter);
        int index = findParameterIndex(parameter, arrayIndex);
        // -1 comes back only when validation is off, and the value is then dropped without error.
        if (index != -1)
        {
            setParameterValue(index, parameter, value, sqlType, arrayIndex);
        }
    }
    
    
    private void setParameter(int parameterIndex, Object val, int sqlType) throws SQLException
    {
        // The positional path passes no caller name and no array element, so the stored name comes
        // from the bindings or the metadata.
        setParameterValue(parameterIndex, null, val, sqlType, -1);
    }
    
    
    // arrayIndex > 0 sets element arrayIndex - 1 of an array parameter, 0 appends an element, -1 sets a plain value
    private void setParameterValue(int parameterIndex, String parameterName, Object value, int sqlType, int arrayIndex) throws SQLException
    {
        // The name is resolved first, so an output-only parameter throws before anything is bound
        // or stored.
        String pname = resolveParameterName(parameterIndex, parameterName);
        bindParameter(parameterIndex, value, sqlType);
        // The wrap happens after bindParameter, so the base binding receives the raw array while
        // the stored ParamValue receives a stream over it.
        if ((value instanceof byte[]))
            value = new ByteArrayInputStream((byte[])value);
        // The padded list guarantees a slot at parameterIndex - 1. The slot holds null until the
        // parameter is first set or registered.
        ParamValue ev = statement.getParameters().get(parameterIndex - 1);
        ValueConverter converter = Settings.getValueConverter();
        
        ParamValue pv;
        ArrayValue ao;
        
        // Array path: an empty slot gets a new array value, otherwise the slot's existing value is
        // reused and must be an ArrayValue. Elements go through the configured converter and are
        // stored under the array_value key. For example, arrayIndex 2 writes position 1.
        if (arrayIndex > -1)
        {
            if (ev == null)
            {
                ao = ArrayFactory.create();
            }
            else
            {
                ao = (ArrayValue)ev.getValue();
            }
            try
            {
                if (arrayIndex > 0)
                    ao.put("array_value", converter.apply(value, null), arrayIndex - 1);
                else
                    ao.put("array_value", converter.apply(value, null));
            }
            catch (Exception e)
            {
                throw ExceptionFactory.wrap(e);
            }
            pv = new ParamValue(pname, sqlType, ao);
        }
        else
        {
            if (ev != null)
            {
                int kind = ev.getMode();
                
                // A slot with mode 1 or 2 becomes mode 2 holding the new value, so an earlier
                // output registration is kept. Mode 0 is replaced by a new plain entry. Any other
                // mode keeps the existing entry, and the new value is not stored in the slot.
                if (kind == 2 || kind == 1)
                {
                    pv = new ParamValue(pname, sqlType, 2, value);
                }
                else if (kind == 0)
                {
                    pv = new ParamValue(pname, sqlType, value);
                }
                else
                {
                    pv = ev;
                }
            }
            else
            {
                pv = new ParamValue(pname, sqlType, value);
            }
        }
        // The slot is replaced in place, so the list size and the other positions stay the same.
        statement.getParameters().set(parameterIndex - 1, pv);
    }
     
    
    private void registerOutParam(int pos, int sqlType) throws SQLException
    {
        // Registration always uses the metadata name for the index, never a name the caller
        // supplied.
        registerOutParameterValue(pos, getParameterNameAt(pos), sqlType);
    }

    
    private void registerOutParameterValue(int index, String name, int sqlType) throws SQLException
    {
        // A null is bound under the name through the base class before the slot is rewritten.
        super.bindParameter(name, null, Types.NULL);
        ParamValue ev = statement.getParameters().get(index - 1);
        
        ParamValue pv;
        if (ev != null)
        {
            int kind = ev.getMode();
            
            // A slot with mode 0 or 2 becomes mode 2 and keeps its input value. Mode 1 is rebuilt
            // with the new SQL type and no value. Other modes are left as they are. Together with
            // setParameterValue, registering a parameter and then setting it ends at mode 2.
            if (kind == 0 || kind == 2)
                pv = new ParamValue(name, sqlType, 2, ev.getValue());
            else if (kind == 1)
                pv = new ParamValue(name, sqlType, 1, null);
            else
                pv = ev;
        }
        else
        {
            // An empty slot becomes an output-only entry (mode 1) with no value.
            pv = new ParamValue(name, sqlType, 1, null);
        }
        statement.getParameters().set(index - 1, pv);
    }
    
    
    private void removeNamedParameter(String name)
    {
        // Names are compared case-insensitively through upper-casing. The first matching entry
        // holds the null just bound; on a second setNull for the same name a later match is a
        // stale copy and is removed. Unset placeholders are skipped. The name is always recorded
        // afterwards.
        String upper = name.toUpperCase();
        if (namedParameters.contains(upper))
        {
            boolean bound = false;
            for (int i = 0; i < statement.getParameters().size(); i++)
            {
                ParamValue ev = statement.getParameters().get(i);
                if (ev == null || !ev.getName().toUpperCase().equals(upper))
                    continue;
                if (bound)
                {
                    // Removing an entry shortens the list by one, and the loop stops right after,
                    // so at most one entry is removed per call.
                    statement.getParameters().remove(i);
                    break;
                }
                bound = true;
            }
        }
        namedParameters.add(upper);
    }
    
    
    private void closeResultSet() throws SQLException
    {
        try
        {
            if (resultSet != null)
                resultSet.close();
        }
        finally
        {
            // The field is cleared in finally, so it is null afterwards even if close throws.
            resultSet = null;
        }
    }
    
    
    private void checkNamedParameter(final String name) throws SQLException
    {
        // The name is resolved to its index, which throws if the name is unknown. The same range
        // and mode checks as for an index then apply.
        int index = getParameterIndex(name);
        checkOutputParameter(index);
    }

    
    private void checkOutputParameter(final int index) throws SQLException
    {
        // The range check runs first, so getParameterMode is asked only about valid indexes.
        // IN-only parameters throw, while OUT and INOUT parameters pass.
        checkParameterIndex(index);
        final int type = getParameterMetaData().getParameterMode(index);
        if (type != ParameterMetaData.parameterModeOut && type != ParameterMetaData.parameterModeInOut)
            throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("Parameter at index [{0}] is not an output parameter.", index));
    }
    
    
    /**
     * This range check is also the usual place where the metadata is loaded and cached on first
     * use.
     */
    private void checkParameterIndex(int index) throws SQLException
    {
        ((ParameterMetaDataImpl)getParameterMetaData()).checkIndex(index);
    }

    
    private int getNamedIndex(String parameter) throws SQLException
    {
        return findParameterIndex(parameter, -1);
    }
    
    
    private int getParameterIndex(String parameter) throws SQLException
    {
        // With validation on, the lookup itself throws and reports the lower-cased name. With
        // validation off, this method throws and reports the name as given. Either way, an unknown
        // name never returns.
        int index = findParameterIndex(parameter, -1);
        if (index == -1)
            throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("No parameter named [{0}] was found.", new Object[] { parameter }));
        return index;
    }
    
    
    private int findParameterIndex(String parameter, int arrayIndex) throws SQLException
    {
        ParameterMetaDataImpl metaData = (ParameterMetaDataImpl)getParameterMetaData();
        // Matching is case-insensitive because both sides are lower-cased. For example, "Items#2"
        // with arrayIndex 2 becomes "items#2" with array base "items". Position i matches on the
        // full name, or on the base name when the metadata marks i as an array. The first match in
        // 1..count wins.
        parameter = parameter.toLowerCase();
        int count = metaData.getParameterCount();
        String array = null;
        // When arrayIndex is -1, array stays null and the base-name comparison never matches.
        if (arrayIndex > -1)
            array = parameter.substring(0, parameter.indexOf('#'));
        for (int i = 1; i <= count; i++)
        {
            String name = metaData.getParameterName(i);
            if (name.toLowerCase().equals(parameter))
                return i;
            if ((name.toLowerCase().equals(array)) && (metaData.isArray(i)))
                return i;
        }
        if (validateParameters)
        {
            throw ExceptionFactory.toSQLException(LicenseExceptionFactory.create("No parameter named [{0}] was found.", new Object[] { parameter }));
        }
        return -1;
    }
    
    
    private String getParameterNameAt(final int i) throws SQLException
    {
        // The range check comes first, then the metadata name for that 1-based index is returned.
        checkParameterIndex(i);
        
        return ((ParameterMetaDataImpl)getParameterMetaData()).getParameterName(i);
    }

    
    private void fetchResultSet() throws SQLException
    {
        DbResultSet result = getCurrentResult();
        if (result != null)
        {
            try
            {
                ClassFactory cf = connection.createClassFactory();
                // Only a current result that is a ResultSetSource becomes the output result set.
                // Otherwise, and when there is no current result, resultSet keeps whatever it held
                // before.
                if ((result instanceof ResultSetSource))
                    resultSet = cf.createSPResultSet(result, connection);
            }
            catch (Exception e)
            {
                throw ExceptionFactory.wrap(e);
            }
        }
    }
    
    
    
    // A name of the form "param#n" addresses element n of an array parameter
    private boolean hasIndexMarker(String value)
    {
        return value.indexOf('#') > -1;
    }
    
    
    
    private int parseIndex(String value) throws SQLException
    {
        // Returns -1 when there is no '#' or when '#' is the first character. For example,
        // "items#3" yields 3. The text after '#' goes to PlatformUtil.toInt with -1 as its second
        // argument, and any exception is wrapped through ExceptionFactory.
        int i = value.indexOf('#');
        if (i > 0) {
            try {
                return PlatformUtil.toInt(value.substring(i + 1), -1);
            } catch (Exception e) {
                throw ExceptionFactory.wrap(e);
            }
        }
        return -1;
    }    
}
