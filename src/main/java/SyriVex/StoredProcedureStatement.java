/*
 * Runs a stored-procedure call on a connection and returns its result. On first use of any getter,
 * loadMetadata fetches the procedure's parameter list together with the paired input-parameter and
 * bound-argument lists, and these are reused afterwards. Before execution, bound parameter values
 * are renamed to the procedure's own parameter names. Procedures whose name is in the special list
 * never reach the provider: they run as a script named after the procedure and return an empty
 * result. All other procedures run through a cursor, which is reused once it has been described.
 */
package SyriVex;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class StoredProcedureStatement extends AbstractStatement {

    /**
     * Values of procState. resolveProcState replaces UNKNOWN with SPECIAL or NORMAL on its first
     * call, and the value never returns to UNKNOWN.
     */
    private static final int STATE_UNKNOWN = -1;
    private static final int STATE_SPECIAL = 0;
    private static final int STATE_NORMAL  = 1;
    // Procedures executed through a script instead of the provider
    private static final String[] SPECIAL_PROCEDURES = (new String[] { "sys_installtriallicense", "sys_activatelicense" });
    /**
     * procedureParams holds every column reported by getProcedureColumns. For a CALL, inputParams
     * keeps only the parameters whose argument is a marker, in the same order as bindings, so
     * index i of one pairs with index i of the other. For EXEC, inputParams is the same object as
     * procedureParams and bindings is empty.
     */
    protected ProcedureMetadata procedureParams, inputParams;
    protected List<LiteralExpression> bindings;
    private int procState = STATE_UNKNOWN;
    /**
     * validateParams sets this in a finally block, so a check that threw is not run again on this
     * statement.
     */
    private boolean paramsChecked = false;

    public StoredProcedureStatement() {
    }

    /**
     * loadMetadata fills all three fields in one pass, so each getter only needs to check its own
     * field. If loading failed and cleared the fields, the next call tries again.
     */
    public ProcedureMetadata getProcedureParams() throws Exception {
        if (procedureParams == null) {
            loadMetadata();
        }
        return procedureParams;
    }

    public ProcedureMetadata getInputParams() throws Exception {
        if (inputParams == null) {
            loadMetadata();
        }
        return inputParams;
    }

    public List<LiteralExpression> getBindings() throws Exception {
        if (bindings == null) {
            loadMetadata();
        }
        return bindings;
    }

    @Override
    protected OutputResult createResult() throws Exception {
        // Names are resolved before the special check, so the script variables built in
        // executeSpecialProcedure use the procedure's parameter names.
        this.bindProcedureParameters();
        if (STATE_SPECIAL == this.resolveProcState()) {
            return this.executeSpecialProcedure();
        }
        DbConnection conn = getDbConnection();
        OutputResult ors = null;
        // A cursor that already exists, and that has been described, is reused. Otherwise a
        // new cursor is created and tied back to this statement.
        if (cursor != null && describedResult != null) {
            ors = conn.execute(cursor, parameters, getQueryType());
        } else {
            StatementRequest req = new StatementRequest(query, getFetchSize(), null, null);
            cursor = createStatement(conn, req);
            // A cursor that supports it gets a reference back to this statement.
            if (cursor instanceof StatementAwareCursor) {
                ((StatementAwareCursor) cursor).setStatement(this);
            }
            ors = conn.execute(cursor, parameters, getQueryType());
        }
        // A null result from the connection is reported as the procedure not being found.
        if (ors == null) {
            throw LicenseExceptionFactory.create("ExecuteException", "The \"{0}\" Stored Procedure is not found.", new Object[]{query.getSql()});
        }
        return ors;
    }

    @Override
    protected void initParameters() throws Exception {
        super.initParameters();
        // A closed statement may run only if the connection reports support for operation code 32.
        // Otherwise EXECUTE is refused.
        if ((this.closed) && (!connection.supportsOperation(32)))
            throw LicenseExceptionFactory.create("SpStatement", "The provider does not allow the \"{0}\" operation.", new Object[] { "EXECUTE" });
        // The readonly flag counts as false when it is not set. When it is set, execution goes
        // ahead only if the connection explicitly allows it.
        if (connection.getFlag("readonly", false) && !connection.allowsExecuteWhenReadOnly()) {
            throw LicenseExceptionFactory.create("ExecuteException", "The read-only data source supports only SELECT queries.", new Object[0]);
        }
    }

    @Override
    protected void onPrepare() throws Exception {
        // Check if procedure exists.
        validateParams();
        // Only CALL statements have their argument list rewritten. If bindings[0] is the second
        // argument and inputParams[0] is named "x", that argument becomes "@x". A name that
        // already starts with "@" is used as it is.
        if (query.getStatement() instanceof CallStatement) {
            ProcedureMetadata params = this.getInputParams();
            List<LiteralExpression> vars = this.getBindings();
            ExpressionList list = query.getStatement().getArguments();
            // Replace bound arguments with the procedure's parameter names
            for (int i = 0; i < list.size(); i++) {
                LiteralExpression target = (LiteralExpression) list.get(i);
                // Arguments that are not in bindings, such as literals, stay unchanged.
                int index = vars.indexOf(target);
                if (index > -1) {
                    String ref = params.getName(index);
                    if (ref.startsWith("@")) {
                        list.set(i, target.withName(ref));
                    } else {
                        list.set(i, target.withName("@" + ref));
                    }
                }
            }
        }
    }

    @Override
    public int getDefaultLimit() {
        // A special procedure returns an empty result from its script, so it uses a limit of 0
        // instead of the inherited default.
        if (STATE_SPECIAL == this.resolveProcState()) {
            return 0;
        }
        return super.getDefaultLimit();
    }

    protected void validateParams() throws Exception {
        if (paramsChecked)
            return;
        try {
            // The lookup runs only when the connection sets ValidateStoredProcedureParameters and
            // no parameters are loaded yet. A non-empty procedureParams already shows that the
            // provider knows the procedure.
            if (connection.getFlag("ValidateStoredProcedureParameters", false) && (procedureParams == null || procedureParams.getCount() <= 0)) {
                TableReference t = this.getProcedureIdentity();
                ProcedureRowSet rset = null;
                // A lookup failure is reported with its own cause; only a lookup that finds nothing
                // falls through to the "does not exist" error below.
                try {
                    String catalog = t.getCatalog();
                    String ownerName = t.getSchema();
                    String procedureName = t.getName();
                    rset = connection.getProcedures(catalog,ownerName, procedureName, true);
                } catch (Exception e) {
                    throw new SqlException("StoredProcedureStatement", ExceptionFormatter.format(e), e);
                }
                if (rset == null || rset.getRowCount() == 0)
                    throw LicenseExceptionFactory.create("ExecuteException", "The procedure '{0}' does not exist.", new Object[] { t.getName() });
            }
        } finally {
            paramsChecked = true;
        }
    }

    protected TableReference getProcedureIdentity() {
        // With an exec clause, the parsed statement supplies the reference. Otherwise the whole
        // SQL text is parsed as a qualified name and its three parts are passed in order. If
        // parsing fails, the raw SQL text becomes the name.
        if (query.getExecClause() != null) {
            return query.getStatement().getProcedureReference();
        } else {
            String[] t = null;
            try {
                t = ExpressionParser.parseQualifiedName(new TokenStream(query.getSql()));
            } catch (Exception e) {
                return new TableReference(query.getSql());
            }
            return new TableReference(t[0], t[1], t[2]);
        }
    }

    protected void bindProcedureParameters() throws Exception {
        SqlStatement sp = query.getStatement();
        // With no parameters there is nothing to bind, and bindQueryParameters is skipped as well.
        if (parameters != null) {
            int n = parameters.size();
            for (int i = 0; i < n; i++) {
                ParamValue pv = parameters.get(i);
                if (pv != null) {
                    // Resolve parameter names
                    ProcedureParameter param = null;
                    String name = pv.getName();
                    // A name starting with "?" is matched against inputParams with match type 1.
                    // Any other name is matched against the bound arguments with type 0, and only
                    // when a parsed statement exists. A value with no match keeps its name.
                    if (name != null && name.startsWith("?")) {
                        param = this.findInputParam(name, 1);
                    } else if (sp != null) {
                        param = this.findBoundParam(name, 0);
                    }
                    if (param != null) {
                        pv.setName(param.getName());
                    }
                } else {
                    // A null slot in the parameter list stops binding, and the error reports the
                    // slot's index.
                    throw LicenseExceptionFactory.create("ExecuteException", "Unable to bind the parameter: {0}.", new Object[] { i });
                }
            }
            if (query.getStatement() != null) {
                bindQueryParameters(query, parameters, connection.getBindType());
            }
        }
    }

    /**
     * Scans the full parameter list, including return and output columns, and returns the first
     * match at offset 0. Returns null if nothing matches.
     */
    protected ProcedureParameter findProcedureParam(String name, int type) throws Exception {
        ProcedureMetadata metadata = this.getProcedureParams();
        for (int i = 0; i < metadata.getCount(); i++) {
            ProcedureParameter param = metadata.getParameter(i);
            if (PlatformUtil.matchesAt(param.getName(), 0, name, type)) {
                return param;
            }
        }
        return null;
    }

    protected ProcedureParameter findBoundParam(String name, int type) throws Exception {
        List<LiteralExpression> expressions = this.getBindings();
        for (int i = 0; i < expressions.size(); i++) {
            // Each binding's name is tested at offset 1, where the other lookups use 0. A match
            // returns the inputParams entry at the same index, which relies on the paired order.
            // If that index is past the end, the search goes on.
            if (PlatformUtil.matchesAt(expressions.get(i).getName(), 1, name, type)) {
                ProcedureMetadata metadata = this.getInputParams();
                if (i < metadata.getCount()) {
                    return metadata.getParameter(i);
                }
            }
        }
        return null;
    }

    protected ProcedureParameter findInputParam(String name, int type) throws Exception {
        ProcedureMetadata metadata = this.getInputParams();
        for (int i = 0; i < metadata.getCount(); i++) {
            ProcedureParameter param = metadata.getParameter(i);
            if (PlatformUtil.matchesAt(param.getName(), 0, name, type)) {
                return param;
            }
        }
        return null;
    }

    /**
     * Returns null for a position past the end of inputParams.
     */
    protected ProcedureParameter getInputParamAt(int position) throws Exception {
        ProcedureMetadata metadata = this.getInputParams();
        if (position < metadata.getCount()) {
            return metadata.getParameter(position);
        }
        return null;
    }

    /**
     * Function that returns array that contains parameter names for statement.
     * 
     * @param metadata
     *            the metadata instance for statement.
     * @return parameter names.
     */
    @SuppressWarnings("unused")
    private List<String> getParamNames(ProcedureMetadata metadata) {
        List<ProcedureParameter> params = metadata.getParameters();
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < params.size(); i++) {
            // Return-value parameters are left out of the name list.
            if (params.get(i).getMode() != DatabaseMetaData.procedureColumnReturn) {
                result.add(params.get(i).getName());
            }
        }
        return result;
    }

    private int resolveProcState() {
        // The first call sets NORMAL and switches to SPECIAL if any listed name matches. A null
        // identity leaves the state NORMAL. Later calls return the cached value.
        if (STATE_UNKNOWN == procState) {
            procState = STATE_NORMAL;
            TableReference t = this.getProcedureIdentity();
            if (t != null)
                for (String name : SPECIAL_PROCEDURES) {
                    if (PlatformUtil.namesEqual(name, t.getName()))
                        procState = STATE_SPECIAL;
                }
        }

        return procState;
    }

    private OutputResult executeSpecialProcedure() throws Exception {
        TableReference t = this.getProcedureIdentity();
        // Load the procedure script
        ScriptRunner runner = new ScriptRunner(connection, null);
        // The script name is the procedure name followed by ".rsb". A script that cannot be found
        // is reported as a missing procedure.
        Script script = runner.loadScript((new StringBuilder()).append(t.getName()).append(".").append("rsb").toString(), 2);
        if (script == null)
            throw LicenseExceptionFactory.create("ExecuteException", "The procedure '{0}' does not exist.", new Object[] { t.getName() });
        // Run the script with the bound parameters
        Hashtable<String, Object> vars = new Hashtable<String, Object>();
        if (this.parameters != null) {
            int n = this.parameters.size();
            for (int i = 0; i < n; i++) {
                ParamValue pv = this.parameters.get(i);
                // Keys are lowercased parameter names, so if two names differ only in case, the
                // later value replaces the earlier one.
                vars.put(pv.getName().toLowerCase(), pv.getValue());
            }
        }
        ScriptOutput output = new ScriptOutput();
        // Whatever the script writes to output is not used. The caller always gets zero columns
        // and zero rows.
        runner.execute(runner.createContext(ScriptArguments.create(t.getName(), vars), output), script);
        // Return an empty result
        return new ResultSetBuilder(connection, null).withColumns(new ColumnMeta[0], new Vector<Vector>()).toResult();
    }

    protected void loadMetadata() throws Exception {
        // Check if procedure exists.
        this.validateParams();
        // If an earlier call failed, the fields were cleared, so the provider is queried again.
        if (procedureParams == null) {
            TableReference t = this.getProcedureIdentity();
            try {
                String catalog= t.getCatalog();
                String ownerName = t.getSchema();
                String pname = t.getName();
                
                procedureParams = connection.getProcedureColumns(catalog,ownerName,pname);
            } catch (Exception e) {
                throw new SqlException("StoredProcedureStatement", ExceptionFormatter.format(e), e);
            }
            // Without a parsed CALL, every provider parameter counts as an input and there are no
            // bindings to pair.
            if (query == null || query.getStatement() == null || query.getKind() == StatementKind.EXEC) {
                this.inputParams = procedureParams;
                this.bindings = new ArrayList<LiteralExpression>();
            } else {
                int length = procedureParams.getCount();
                ExpressionList expressions = query.getStatement().getArguments();
                this.inputParams = new ProcedureMetadata();
                this.bindings = new ArrayList<LiteralExpression>(length);
                if (true) {
                    // This walks the procedure's parameter positions, and extra call arguments are
                    // ignored. Take a procedure (a IN, b OUT, c IN with a default) called as CALL
                    // p(?, 5). Position 0 is a marker, so a is added. Position 1 is a literal, so
                    // it is skipped. Position 2 has no argument, but c has a default, so no error
                    // is raised.
                    for (int i = 0; i < length; i++) {
                        if (i < expressions.size()) {
                            LiteralExpression target = (LiteralExpression) expressions.get(i);
                            if (target != null && target.isParameter()) {
                                ProcedureParameter param = procedureParams.getParameter(i);
                                switch (param.getMode()) {
                                    case DatabaseMetaData.procedureColumnIn:
                                    case DatabaseMetaData.procedureColumnInOut:
                                    case DatabaseMetaData.procedureColumnOut:
                                        this.inputParams.add(param);
                                        bindings.add(target);
                                        break;
                                    // Return-value and other modes are skipped even when their
                                    // argument is a marker, so that marker gets no pairing.
                                    default:
                                        break;
                                }
                            }
                        } else {
                            ProcedureParameter param = procedureParams.getParameter(i);
                            // A missing argument is allowed only if the parameter is optional or
                            // has a "default" attribute.
                            if (param.isRequired() && param.getAttribute("default") == null) {
                                // The partial lists are dropped, so a later run checks the arguments again.
                                procedureParams = inputParams = null;
                                bindings = null;
                                throw LicenseExceptionFactory.create("ExecuteException", "The number of parameters does not match.", new Object[0]);
                            }
                        }
                    }
                }
            }
        }
    }
}
