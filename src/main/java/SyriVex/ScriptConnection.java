/*
 * Runs SQL against scripts held by a ServiceRequest: a CALL runs a procedure script, and a SELECT
 * passes through prepare, read, the WHERE test, grouping, sorting, DISTINCT, limit and project, in
 * that order. read fills two lists side by side, columns and keys, as it visits each table, and
 * selectList and every later step find row values by those keys. prepare rewrites the select tree
 * in place, so it has to run before read. With the Offline flag rows come from the request's cache
 * instead of the scripts; with AutoCache, rows read online are written to it.
 */
package SyriVex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The provider connection of the connector's scripts. A SELECT runs its table's script, which
 * reads the API; the conditions on filterable columns (col = value, joined by AND) go to the API
 * as the filter, and the engine then applies the whole WHERE, GROUP BY, HAVING, ORDER BY, DISTINCT,
 * OFFSET and LIMIT to the rows and picks the selected columns.
 */
public class ScriptConnection implements DbConnection {

    /**
     * Source of scripts, table metadata, flags, connection properties and the row cache for every
     * statement of this connection.
     */
    private final ServiceRequest request;

    public ScriptConnection(ServiceRequest request) {
        this.request = request;
    }

    @Override
    public DbStatement prepare(StatementRequest statementRequest) {
        return new DbStatement(statementRequest);
    }

    @Override
    public ResultPair describe(DbStatement statement) throws Exception {
        // Only the column layout of the query's table is reported, with no rows; a query without a
        // table, or an unknown one, gives no columns.
        TableReference table = statement.getRequest().getQuery().getTable();
        TableMeta meta = table == null ? null : request.getTableMeta(table.getName());
        return new ResultPair(meta == null ? new ColumnMeta[0] : meta.getColumns().toArray(new ColumnMeta[0]), new Row[0]);
    }

    @Override
    public ColumnMeta[] getColumns(String catalog, String schema, String table) throws Exception {
        // The table is looked up by its name alone; an unknown table gives an empty array rather
        // than an error.
        TableMeta meta = request.getTableMeta(table);
        return meta == null ? new ColumnMeta[0] : meta.getColumns().toArray(new ColumnMeta[0]);
    }

    @Override
    public void cancelStatement(DbStatement statement) {
        // Cancelling closes the statement; a null statement is ignored.
        if (statement != null) {
            statement.close();
        }
    }

    @Override
    public OutputResult execute(DbStatement statement, ParamList parameters, int queryType) throws Exception {
        SqlString query = statement.getRequest().getQuery();
        // A CALL goes to call, which returns null when the procedure's script is missing.
        if (query.getStatement() instanceof CallStatement) {
            return call(query, (CallStatement) query.getStatement(), parameters);
        }
        // Any statement that is neither CALL nor SELECT is rejected before anything is read.
        if (!(query.getStatement() instanceof SelectNode)) {
            throw LicenseExceptionFactory.create("ExecuteException", "The query cannot be executed: {0} is not supported.", new Object[]{query.getType()});
        }
        SelectNode select = (SelectNode) query.getStatement();
        // prepare rewrites the select in place, so every later step sees the bound aliases and
        // functions; the number of tables it returns tells read whether to key columns by alias.
        List<TableReference> sources = prepare(select, new QueryContext(statement, parameterList(parameters), 0, request));
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
        List<String> keys = new ArrayList<String>();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // read fills columns and keys index for index while it returns the rows; only equality
        // terms went to the API, so the full WHERE is tested again on each row.
        for (Map<String, Object> row : read(select.getFirstElement(), select.getCondition(), query, columns, keys, sources.size() > 1)) {
            if (select.getCondition() == null || select.getCondition().test(row)) {
                rows.add(row);
            }
        }
        List<ColumnMeta> out = new ArrayList<ColumnMeta>();
        List<Expression> values = new ArrayList<Expression>();
        // The select list can be resolved only now, since columns and keys exist only after the
        // scripts ran.
        selectList(select, columns, keys, out, values);
        // ORDER BY keys are worked out before grouping because groups checks that each of them is
        // grouped or aggregated.
        List<Expression> order = orderKeys(select.getOrderBy(), columns, out, values);
        if (select.isGrouped()) {
            // Grouping replaces the rows with one group per key set; GROUP BY items are resolved
            // like ORDER BY items, so GROUP BY 1 means the first select item.
            rows = groups(select, orderKeys(select.getGroupBy(), columns, out, values), order, values, rows);
        }
        // Sorting comes before DISTINCT so that the row kept for each distinct value is the first
        // in sorted order.
        sort(rows, order, select.getOrderBy());
        if (select.isDistinct()) {
            List<Map<String, Object>> first = new ArrayList<Map<String, Object>>();
            // split keeps the order in which values are first met, so the sorted order survives
            // DISTINCT.
            for (List<Map<String, Object>> same : split(rows, values)) {
                first.add(same.get(0));
            }
            rows = first;
        }
        // OFFSET and LIMIT are applied last, after sorting and DISTINCT.
        rows = limit(rows, query.getLimitClause(), select.getOffset());
        return project(out, values, rows);
    }

    /**
     * Readies a select to run: a FROM list becomes one join (FromListJoinFilter), the
     * column = column terms of an inner join's WHERE pair its rows (EquiJoinFilter), the columns
     * qualified by an alias are bound to their source (AliasRewriter), and each function is bound
     * to the query and, in a join, each column checked (ErrorCollectingVisitor). The first error
     * found is thrown. Returns the tables that the select reads.
     */
    private List<TableReference> prepare(SelectNode select, QueryContext context) throws Exception {
        // Visitors and checks add to this list instead of throwing, so every check runs, yet only
        // the first error is reported.
        List<Exception> errors = new ArrayList<Exception>();
        VisitContext ctx = new DefaultVisitContext(request);
        select.accept(new FromListJoinFilter(ctx, errors));
        select.accept(new EquiJoinFilter(ctx, errors));
        final List<TableReference> sources = new ArrayList<TableReference>();
        // Without a rule, sources only collects; a select without FROM adds one null entry and so
        // counts as a single table.
        sources(select.getFirstElement(), sources, null);
        // Alias rewriting happens only when more than one table is read.
        if (sources.size() > 1) {
            ExpressionList<TableReference> aliases = new ExpressionList<TableReference>();
            aliases.addAll(sources);
            ExpressionList<Assignment> items = new ExpressionList<Assignment>();
            items.addAll(select.getColumns());
            // One rule serves every clause; setClause switches the clause it rewrites and returns
            // the rule, so the call can be chained.
            AliasRewriter rule = new AliasRewriter(aliases, items).setClause(ClauseType.COLUMNS);
            for (SelectItem item : select.getColumns()) {
                // Each item's expression is replaced by its rewritten tree, changing the select
                // itself.
                item.value = rule.rewriteTree(item.value);
            }
            rule.setClause(ClauseType.CRITERIA);
            select.setCondition((BooleanExpression) rule.rewriteTree(select.getCondition()));
            // A second walk with the rule rewrites each ON condition; the table list it builds is
            // thrown away.
            sources(select.getFirstElement(), new ArrayList<TableReference>(), rule);
            rule.setClause(ClauseType.ORDERBY);
            for (SelectItem item : select.getOrderBy()) {
                item.value = rule.rewriteTree(item.value);
            }
            rule.setClause(ClauseType.GROUPBY);
            for (SelectItem item : select.getGroupBy()) {
                item.value = rule.rewriteTree(item.value);
            }
            rule.setClause(ClauseType.HAVING);
            select.having = (BooleanExpression) rule.rewriteTree(select.getHaving());
        }
        // The visitor calls check on the expressions it meets; the table list is passed only for a
        // join, so column names are checked only there.
        select.accept(new ErrorCollectingVisitor((e, c) -> check(e, sources.size() > 1 ? sources : null, context), errors, ctx));
        // ORDER BY, GROUP BY and HAVING are checked here too, HAVING wrapped in a SelectItem so
        // one loop covers all three.
        List<SelectItem> clauses = new ArrayList<SelectItem>(select.getOrderBy());
        clauses.addAll(select.getGroupBy());
        clauses.add(new SelectItem(select.getHaving(), null, false));
        for (SelectItem item : clauses) {
            try {
                // in a join, a qualified key is checked as in the select list; an unqualified one may be a select-list alias
                check(item.getValue(), sources.size() > 1 && !(item.getValue() instanceof ColumnReference && ((ColumnReference) item.getValue()).getTable() == null) ? sources : null, context);
            } catch (Exception e) {
                // An error here is collected like those of the visitors, so later items are still
                // checked.
                errors.add(e);
            }
        }
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
        return sources;
    }

    /**
     * Collects the tables of a source in order, rewriting the join conditions by the rule given.
     */
    private static void sources(TableReference source, List<TableReference> tables, RewriteRule rule) {
        // Left before right, so A JOIN B JOIN C nested as ((A, B), C) lists A, B, C, the same
        // order in which read visits the tables.
        if (source instanceof JoinConditionNode) {
            JoinConditionNode join = (JoinConditionNode) source;
            if (rule != null) {
                join.setCondition((BooleanExpression) rule.rewriteTree(join.getCondition()));
            }
            sources(join.getLeft(), tables, rule);
            sources(join.getRight(), tables, rule);
        } else {
            tables.add(source);
        }
    }

    /**
     * Binds the function calls of an expression to their functions for the query and, with the
     * tables of a join given, checks that each column is a column of one of them.
     */
    private void check(Expression e, List<TableReference> tables, QueryContext context) throws Exception {
        if (e instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) e;
            // The factory is looked up by name for each call; an unknown name fails before any
            // argument is checked.
            FunctionFactory factory = FunctionFactory.create(call.getName(), request);
            if (factory == null) {
                throw LicenseExceptionFactory.create("Verification", "The function {0} does not exist.", new Object[]{call.getName()});
            }
            // The call is bound to the query context, then its arguments are checked in turn, so
            // nested calls are bound too.
            call.bind(factory.build(), factory.typeName, context);
            for (Expression a : call.getArguments()) {
                check(a, tables, context);
            }
        } else if (e instanceof BinaryExpression) {
            check(((BinaryExpression) e).getLeft(), tables, context);
            check(((BinaryExpression) e).getRight(), tables, context);
        } else if (e instanceof BinaryCondition) {
            check(((BinaryCondition) e).getLeft(), tables, context);
            check(((BinaryCondition) e).getRight(), tables, context);
        } else if (e instanceof ColumnReference && tables != null) {
            ColumnReference c = (ColumnReference) e;
            // Tables are tried in order: an unqualified column matches the first table that has
            // it, a qualified one only the table with the same alias.
            for (TableReference t : tables) {
                TableMeta meta = request.getTableMeta(t.getName());
                // A table without metadata fails as soon as it is reached, even when a later table
                // would hold the column.
                if (meta == null) {
                    throw LicenseExceptionFactory.create("Verification", "The table {0} does not exist.", new Object[]{t.getName()});
                }
                if ((c.getTable() == null || PlatformUtil.namesEqual(c.getTable().getTableAlias(), t.getTableAlias())) && meta.getColumn(c.getColumnName()) != null) {
                    return;
                }
            }
            // Reached only when no table holds the column, reported as alias.name, e.g. r.Id, or
            // as the bare name.
            throw LicenseExceptionFactory.create("Verification", "Invalid column name: {0}.", new Object[]{columnName(c)});
        }
    }

    /**
     * alias.name, or the name of a column without a table.
     */
    private static String columnName(ColumnReference c) {
        return (c.getTable() == null ? "" : c.getTable().getTableAlias() + ".") + c.getColumnName();
    }

    /**
     * Keeps only named parameters: null entries and those with a null or empty name are dropped,
     * and a null list gives an empty one.
     */
    private static ParameterList parameterList(ParamList parameters) {
        ParameterList list = new ParameterList();
        for (ParamValue p : parameters == null ? new ParamList() : parameters) {
            if (p != null && !PlatformUtil.isNullOrEmpty(p.getName())) {
                // Values are passed as text; a null value stays null.
                list.add(new Parameter(p.getName(), p.getSqlType(), p.getValue() == null ? null : Expression.toText(p.getValue())));
            }
        }
        return list;
    }

    /**
     * The rows of a source: its table's script run with the filter that the condition gives, or
     * the pairs of rows of a join that meet its condition (a LEFT join keeps a left row with no
     * pair, with NULLs). A table of a join keys its columns by alias.name, and by name too. A
     * select without FROM reads one row with no columns.
     */
    private List<Map<String, Object>> read(TableReference source, BooleanExpression condition, SqlString query, List<ColumnMeta> columns, List<String> keys, boolean joined) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (source instanceof JoinConditionNode) {
            JoinConditionNode join = (JoinConditionNode) source;
            // the API filters of a table come from the WHERE and the ON, except the ON of a LEFT join for its left side
            BooleanExpression both = join.getCondition() == null ? condition : condition == null ? join.getCondition()
                    : new BinaryCondition(condition, LogicalOperator.And, join.getCondition());
            // For WHERE w and ON o both sides get w AND o as their API filter, either alone when
            // the other is missing, but the left side of a LEFT join gets only w; both sides are
            // read with joined set, so their columns get alias-prefixed keys.
            List<Map<String, Object>> left = read(join.getLeft(), join.getType() == JoinType.LEFT ? condition : both, query, columns, keys, true);
            // The key count before reading the right side marks where its columns start, which the
            // LEFT join fill below relies on.
            int from = keys.size();
            List<Map<String, Object>> right = read(join.getRight(), both, query, columns, keys, true);
            for (Map<String, Object> l : left) {
                boolean paired = false;
                // Every left row is paired with every right row, so the work grows as left rows
                // times right rows.
                for (Map<String, Object> r : right) {
                    Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
                    row.putAll(r);
                    // Left values are put last, so on a plain column name shared by both sides the
                    // left value wins; the alias-prefixed keys keep both.
                    row.putAll(l);
                    // The ON condition is tested on the merged row; with no ON every pair is kept.
                    if (join.getCondition() == null || join.getCondition().test(row)) {
                        rows.add(row);
                        paired = true;
                    }
                }
                if (!paired && join.getType() == JoinType.LEFT) {
                    Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
                    // Each right-side column is set to null under its prefixed key and its plain
                    // name before the left row is added, so the left values keep their plain
                    // names.
                    for (int i = from; i < keys.size(); i++) {
                        row.put(keys.get(i), null);
                        row.put(columns.get(i).getName(), null);
                    }
                    row.putAll(l);
                    rows.add(row);
                }
            }
            return rows;
        }
        // A select without FROM reads one empty row, so SELECT 1 returns a single row.
        if (source == null || source.getName() == null) {
            rows.add(new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER));
            return rows;
        }
        String table = source.getName();
        // A table maps to the script of its name plus .rsd, e.g. Runs reads Runs.rsd.
        Script script = request.getScript(table + ".rsd");
        if (script == null) {
            throw LicenseExceptionFactory.create("Verification", "The table {0} does not exist.", new Object[]{table});
        }
        TableMeta meta = script.getInfo();
        Hashtable<String, ResultCell> filter = new Hashtable<String, ResultCell>();
        // Outside a join no source is passed, so a term qualified by any table is accepted.
        collectFilter(condition, meta, filter, joined ? source : null);
        if (joined) {
            // the request reads the table of the query it is given
            SelectNode read = new SelectNode(null);
            read.setFirstElement(source);
            query = new SqlString(query.getSql(), read, StatementType.SELECT);
        }
        // Outside a join the filter is set on the very query the caller passed in.
        query.setFilter(filter);

        // The script's inputs are the filter values keyed by column name; collectFilter admits
        // only non-null literals, which a Hashtable requires.
        Map<String, Object> inputs = new HashMap<String, Object>();
        for (ResultCell cell : filter.values()) {
            inputs.put(cell.getColumn().getName(), cell.getValue());
        }
        ScriptRunner runner = new ScriptRunner(request, query);
        ScriptOutput output = new ScriptOutput();
        // Offline the script is not run and its output stays empty, so the rows come from the
        // cache alone.
        boolean offline = request.getFlag("Offline", false);
        if (!offline) {
            runner.execute(runner.createContext(ScriptArguments.create(table, inputs), output), script);
        }

        List<ColumnMeta> tableColumns = new ArrayList<ColumnMeta>();
        boolean attrs = false;
        // An input column is kept only when the column found under its name is an input too; a
        // column named * is never kept.
        for (ColumnMeta c : meta.getColumns()) {
            ColumnMeta same = meta.getColumn(c.getName());
            if ((!c.isInput() || same.isInput()) && !c.getName().equals("*")) {
                tableColumns.add(c);
                // attrs records whether any non-input column was kept.
                attrs |= !c.isInput();
            }
        }
        // With no attr columns kept, the columns come from the first item the script pushed;
        // offline there is none, so none are added.
        if (!attrs) {
            tableColumns.addAll(itemColumns(output));
        }
        // In a join, alias r turns column Id into the key r.Id; otherwise the key is the plain
        // name.
        String prefix = joined ? source.getTableAlias() + "." : "";
        // columns and keys grow together, so index i of one belongs to index i of the other across
        // all tables read.
        for (ColumnMeta c : tableColumns) {
            columns.add(c);
            keys.add(prefix + c.getName());
        }
        // Online the list starts empty and gets only the rows the script produced.
        List<Map<String, Object>> items = offline ? request.readCache(table) : new ArrayList<Map<String, Object>>();
        // the cached rows of the project asked for, as live: the WHERE's ProjectId, else the connection's
        Object project = inputs.containsKey(AutifyApiConfig.projectIdParam) ? inputs.get(AutifyApiConfig.projectIdParam) : request.getProperty(AutifyApiConfig.projectIdParam);
        // A row is dropped only when a project is known, the row holds a project id and the two
        // compare unequal; rows without one are kept.
        items.removeIf(row -> project != null && row.containsKey(AutifyApiConfig.projectIdParam) && Expression.compareValues(row.get(AutifyApiConfig.projectIdParam), project) != 0);
        for (Map<String, Object> row : items) {
            // Each cached row gets its values copied under the prefixed keys as well; outside a
            // join the key equals the plain name.
            for (ColumnMeta c : tableColumns) {
                row.put(prefix + c.getName(), row.get(c.getName()));
            }
        }
        for (ArrayValue item : output.getItems()) {
            Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
            for (ColumnMeta c : tableColumns) {
                Object value;
                // Input columns repeat the filter value rather than the item's, e.g. 5 from WHERE
                // ProjectId = 5 is stored as c.toValue("5"); the project id column without one
                // falls back to the connection property, any other input to null.
                if (c.isInput()) {
                    Object input = inputs.get(c.getName());
                    value = c.toValue(input == null ? (c.getName().equalsIgnoreCase(AutifyApiConfig.projectIdParam)
                            ? request.getProperty(AutifyApiConfig.projectIdParam) : null) : Expression.toText(input));
                } else {
                    // Other columns read the item under the other:internalname attribute when it
                    // is set, else under the column's own name.
                    String internal = c.getAttribute("other:internalname");
                    value = c.toValue(item.getValue(internal != null ? internal : c.getName()));
                }
                // Each value is stored under the prefixed key and the plain name; outside a join
                // both are the same key.
                row.put(prefix + c.getName(), value);
                row.put(c.getName(), value);
            }
            items.add(row);
        }
        // Only rows just read online are written, and only with the AutoCache flag set.
        if (!offline && request.getFlag("AutoCache", false)) {
            request.writeCache(table, tableColumns, items);
        }
        rows.addAll(items);
        return rows;
    }

    /**
     * The groups of the rows with the same GROUP BY keys that meet HAVING (without GROUP BY, all
     * the rows are one group), each read as its first row. A column of the select list, HAVING or
     * ORDER BY that is not in an aggregate function must be a key.
     */
    private static List<Map<String, Object>> groups(SelectNode select, List<Expression> keys, List<Expression> order, List<Expression> values, List<Map<String, Object>> rows) throws SqlException {
        // Select-list values, ORDER BY keys and HAVING are all checked before any rows are split,
        // so a misgrouped query fails even with no rows.
        List<Expression> used = new ArrayList<Expression>(values);
        used.addAll(order);
        used.add(select.getHaving());
        for (Expression e : used) {
            grouped(e, keys);
        }
        List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
        // Without GROUP BY keys all rows form one group, even when there are none, so an aggregate
        // over an empty table still yields one group.
        for (List<Map<String, Object>> same : keys.isEmpty() ? Collections.singletonList(rows) : split(rows, keys)) {
            FunctionCall.Group group = new FunctionCall.Group(same);
            // HAVING is tested on the group as a whole, not on single rows.
            if (select.getHaving() == null || select.getHaving().test(group)) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Throws when a column of the expression is neither a key nor in an aggregate function.
     */
    private static void grouped(Expression e, List<Expression> keys) throws SqlException {
        for (Expression k : keys) {
            // A key matches by identity or by equal alias.name ignoring case; a key Status does
            // not cover r.Status, since the names differ.
            if (k == e || k instanceof ColumnReference && e instanceof ColumnReference && columnName((ColumnReference) k).equalsIgnoreCase(columnName((ColumnReference) e))) {
                return;
            }
        }
        // Arguments of an aggregate are not descended into, so COUNT(Id) passes whatever the keys;
        // other calls are checked argument by argument.
        if (e instanceof FunctionCall && !AggregateFunctions.isAggregate(((FunctionCall) e).getName())) {
            for (Expression a : ((FunctionCall) e).getArguments()) {
                grouped(a, keys);
            }
        } else if (e instanceof BinaryExpression) {
            grouped(((BinaryExpression) e).getLeft(), keys);
            grouped(((BinaryExpression) e).getRight(), keys);
        } else if (e instanceof BinaryCondition) {
            grouped(((BinaryCondition) e).getLeft(), keys);
            grouped(((BinaryCondition) e).getRight(), keys);
        } else if (e instanceof ColumnReference) {
            throw LicenseExceptionFactory.create("Verification", "The column {0} is neither a GROUP BY key nor in an aggregate function.", new Object[]{columnName((ColumnReference) e)});
        }
    }

    /**
     * The rows by the values of the expressions, in the order first met.
     */
    private static Collection<List<Map<String, Object>>> split(List<Map<String, Object>> rows, List<Expression> by) throws SqlException {
        Map<List<Object>, List<Map<String, Object>>> parts = new LinkedHashMap<List<Object>, List<Map<String, Object>>>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<Object>();
            for (Expression e : by) {
                key.add(e.evaluate(row));
            }
            // Keys are lists of evaluated values compared with equals, so two nulls fall in the
            // same part; LinkedHashMap keeps the parts in first-met order.
            parts.computeIfAbsent(key, k -> new ArrayList<Map<String, Object>>()).add(row);
        }
        return parts.values();
    }

    /**
     * Runs a procedure's script with its inputs: the named parameters, the named arguments of an
     * EXEC, and the positional arguments in the order the script declares its inputs. The result
     * is the items the script pushed, as rows of its outputs; null when there is no such procedure.
     */
    private OutputResult call(SqlString query, CallStatement call, ParamList parameters) throws Exception {
        String name = call.getProcedureReference().getName();
        Script script = request.getScript(name + ".rsb");
        // An unknown procedure gives null, not an error.
        if (script == null) {
            return null;
        }
        TableMeta meta = script.getInfo();
        // Inputs are matched ignoring case, so @projectid and ProjectId land on the same input.
        Map<String, Object> inputs = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        for (ParamValue p : parameters == null ? new ParamList() : parameters) {
            // Unnamed parameters, those named with a leading ? and those of mode 1 are skipped; a
            // leading @ is stripped from the name.
            if (p != null && p.getName() != null && !p.getName().startsWith("?") && p.getMode() != 1) {
                inputs.put(p.getName().startsWith("@") ? p.getName().substring(1) : p.getName(), p.getValue());
            }
        }
        // Declared inputs, in script order, give the names of positional arguments.
        List<ColumnMeta> declared = new ArrayList<ColumnMeta>();
        for (ColumnMeta c : meta.getColumns()) {
            if (c.isInput()) {
                declared.add(c);
            }
        }
        for (int i = 0; i < call.getArguments().size(); i++) {
            // Arguments are read as literal expressions.
            LiteralExpression arg = (LiteralExpression) call.getArguments().get(i);
            // The name comes first from the argument itself, then from a parameter literal such as
            // @Status, then from its position: two unnamed arguments 'a', 'b' with declared inputs
            // ProjectId, Status give ProjectId = 'a' and Status = 'b'.
            String argName = call.getArgumentName(i);
            if (argName == null && arg.isParameter() && arg.getName().startsWith("@")) {
                argName = arg.getName().substring(1);
            }
            // An unnamed argument past the declared inputs gets no name and is dropped.
            if (argName == null && i < declared.size()) {
                argName = declared.get(i).getName();
            }
            // A null argument does not overwrite a value a parameter already set.
            if (argName != null && (arg.getValue() != null || !inputs.containsKey(argName))) {
                inputs.put(argName, arg.getValue());
            }
        }
        for (ColumnMeta c : declared) {
            // A required input with no value and no default fails the call before the script runs.
            if ("true".equalsIgnoreCase(c.getAttribute("required")) && inputs.get(c.getName()) == null && c.getAttribute("default") == null) {
                throw LicenseExceptionFactory.create("ExecuteException", "The number of parameters does not match.", new Object[0]);
            }
        }
        ScriptRunner runner = new ScriptRunner(request, query);
        ScriptOutput output = new ScriptOutput();
        runner.execute(runner.createContext(ScriptArguments.create(name, inputs), output), script);
        // Declared outputs give the result columns; without any, the first item's attributes do.
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>(meta.getOutputs());
        if (columns.isEmpty()) {
            columns.addAll(itemColumns(output));
        }
        List<Row> rows = new ArrayList<Row>();
        for (ArrayValue item : output.getItems()) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                // Values are read under each output's own name; other:internalname is not
                // consulted here, unlike in read.
                values[i] = columns.get(i).toValue(item.getValue(columns.get(i).getName()));
            }
            rows.add(new Row(values));
        }
        return new OutputResult(columns.toArray(new ColumnMeta[0]), rows);
    }

    /**
     * Text columns named as the attributes of the first item, for a script that declares none.
     */
    private static List<ColumnMeta> itemColumns(ScriptOutput output) {
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
        // An empty output yields no columns; the columns get no attributes, so no type is
        // declared.
        for (Object name : output.getItems().isEmpty() ? new HashMap<String, String>().keySet() : output.getItems().get(0).toAttributeMap().keySet()) {
            columns.add(new ColumnMeta((String) name, false, new HashMap<String, String>()));
        }
        return columns;
    }

    /**
     * The col = value conditions on inputs and filterable columns among the top-level AND terms;
     * in a join, only those on columns of the source given or on unqualified columns.
     */
    private static void collectFilter(BooleanExpression condition, TableMeta meta, Hashtable<String, ResultCell> filter, TableReference source) throws SqlException {
        // Only AND is descended; an OR, and every term under it, adds nothing to the filter.
        if (condition instanceof BinaryCondition && ((BinaryCondition) condition).getOperator() == LogicalOperator.And) {
            collectFilter(((BinaryCondition) condition).getLeft(), meta, filter, source);
            collectFilter(((BinaryCondition) condition).getRight(), meta, filter, source);
        } else if (condition instanceof BinaryExpression && ((BinaryExpression) condition).getOperator() == Operator.EQUAL) {
            BinaryExpression e = (BinaryExpression) condition;
            // The column may stand on either side: 'open' = Status is read as Status = 'open'.
            Expression column = e.getLeft() instanceof ColumnReference ? e.getLeft() : e.getRight();
            Expression value = column == e.getLeft() ? e.getRight() : e.getLeft();
            // In a join the qualifier must be this very source object, as bound by prepare; an
            // unqualified column may filter every table that has it.
            if (column instanceof ColumnReference && value instanceof LiteralExpression && ((LiteralExpression) value).getValue() != null
                    && (source == null || ((ColumnReference) column).getTable() == null || ((ColumnReference) column).getTable() == source)) {
                for (ColumnMeta c : meta.getColumns()) {
                    // Only an input, or a column marked other:filterable true, goes to the API;
                    // the first matching column ends the search.
                    if (c.getName().equalsIgnoreCase(((ColumnReference) column).getColumnName())
                            && (c.isInput() || "true".equalsIgnoreCase(c.getAttribute("other:filterable")))) {
                        // Keyed by the declared name, so a later term on the same column replaces
                        // an earlier one: Status = 'a' AND Status = 'b' leaves Status = 'b'.
                        filter.put(c.getName(), new ResultCell(c, ((LiteralExpression) value).getValue()));
                        break;
                    }
                }
            }
        }
    }

    /**
     * What an ORDER BY item sorts by: a position (1 for the first item of the select list), an
     * alias of the select list that is no column of the table, or the expression itself.
     */
    private static List<Expression> orderKeys(List<SelectItem> orderBy, List<ColumnMeta> columns, List<ColumnMeta> out, List<Expression> values) throws SqlException {
        List<Expression> keys = new ArrayList<Expression>();
        for (SelectItem item : orderBy) {
            Expression key = item.getValue();
            // ORDER BY 2 sorts by the second select item; 0, or 3 with two items, fails.
            if (key instanceof LiteralExpression && key.getDataType() == DataType.NUMBER) {
                int n = Expression.toNumber(((LiteralExpression) key).getValue()).intValue();
                if (n < 1 || n > values.size()) {
                    throw LicenseExceptionFactory.create("Verification", "The ORDER BY position {0} is not in the select list.", new Object[]{n});
                }
                key = values.get(n - 1);
            } else if (key instanceof ColumnReference) {
                String name = ((ColumnReference) key).getColumnName();
                boolean isColumn = false;
                // A name that is a column of the read tables stays a column reference, even when a
                // select alias has the same name.
                for (ColumnMeta c : columns) {
                    isColumn |= c.getName().equalsIgnoreCase(name);
                }
                // Otherwise a select-list alias is replaced by its expression: with COUNT(Id) AS
                // n, ORDER BY n sorts by COUNT(Id).
                for (int i = 0; i < out.size() && !isColumn; i++) {
                    if (out.get(i).getName().equalsIgnoreCase(name)) {
                        key = values.get(i);
                        break;
                    }
                }
            }
            keys.add(key);
        }
        return keys;
    }

    /**
     * Sorts the rows in place; with no keys they are left as they are.
     */
    private static void sort(List<Map<String, Object>> rows, final List<Expression> keys, final List<SelectItem> orderBy) throws SqlException {
        if (keys.isEmpty()) {
            return;
        }
        // The comparator cannot throw a SqlException, so a failure is stored and comparison goes
        // on with the next key; after the sort the last stored failure is thrown.
        final SqlException[] failure = new SqlException[1];
        // Collections.sort is stable, so rows equal on every key keep their prior order.
        Collections.sort(rows, (a, b) -> {
            for (int i = 0; i < keys.size(); i++) {
                try {
                    int c = Expression.compareValues(keys.get(i).evaluate(a), keys.get(i).evaluate(b));
                    if (c != 0) {
                        // The first key that differs decides; a descending item flips its sign.
                        return orderBy.get(i).isDescending() ? -c : c;
                    }
                } catch (SqlException e) {
                    failure[0] = e;
                }
            }
            return 0;
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static List<Map<String, Object>> limit(List<Map<String, Object>> rows, List<Expression> limits, Expression offset) throws SqlException {
        // With 10 rows, OFFSET 8 and LIMIT 5, from is 8 and count starts at 2 and stays 2, giving
        // the last two rows; negative values count as 0.
        int from = offset == null ? 0 : Math.min(rows.size(), Math.max(0, number(offset)));
        int count = rows.size() - from;
        // Each limit expression can only shrink the count; with none, every row from the offset on
        // is kept.
        for (Expression e : limits) {
            count = Math.min(count, Math.max(0, number(e)));
        }
        // The result is a subList view of rows, not a copy.
        return rows.subList(from, from + count);
    }

    private static int number(Expression e) throws SqlException {
        // Evaluated against an empty row; intValue truncates a fraction, so 2.9 gives 2.
        Object v = e.evaluate(Collections.<String, Object>emptyMap());
        if (v == null || Expression.toNumber(v) == null) {
            throw LicenseExceptionFactory.create("Parser", "LIMIT and OFFSET take a number, not {0}.", new Object[]{v});
        }
        return Expression.toNumber(v).intValue();
    }

    /**
     * The result columns and their expressions: * is every column of the table.
     */
    private static void selectList(SelectNode select, List<ColumnMeta> columns, List<String> keys, List<ColumnMeta> out, List<Expression> values) throws SqlException {
        for (SelectItem item : select.getColumns()) {
            // A null value stands for *: every column read, in read order, referenced by its key,
            // so in a join a column is read as r.Id.
            if (item.getValue() == null) {
                for (int i = 0; i < columns.size(); i++) {
                    out.add(columns.get(i));
                    values.add(new ColumnReference(null, keys.get(i), null));
                }
            } else {
                ColumnMeta source = null;
                if (item.getValue() instanceof ColumnReference) {
                    ColumnReference ref = (ColumnReference) item.getValue();
                    String name = ref.getColumnName();
                    for (int i = 0; i < columns.size(); i++) {
                        // alias.name in a join; by name in a join without alias or from one table
                        boolean qualified = ref.getTable() != null && keys.get(i).equalsIgnoreCase(ref.getTable().getTableAlias() + "." + name);
                        boolean named = columns.get(i).getName().equalsIgnoreCase(name) && (ref.getTable() == null || keys.get(i).equalsIgnoreCase(name));
                        // The first matching column is kept; in a join an unqualified name takes
                        // the first table that has it.
                        source = source == null && (qualified || named) ? columns.get(i) : source;
                    }
                    if (source == null) {
                        throw LicenseExceptionFactory.create("Verification", "Invalid column name: {0}.", new Object[]{name});
                    }
                }
                Map<String, String> attrs = new HashMap<String, String>();
                // The type comes from the source column, else the function's type name, else
                // decimal for a number and string for anything else.
                attrs.put("xs:type", source != null ? source.getTypeName() : item.getValue() instanceof FunctionCall ? ((FunctionCall) item.getValue()).getTypeName()
                        : item.getValue().getDataType() == DataType.NUMBER ? "decimal" : "string");
                // The result column is named by the alias, else by the source column, else by the
                // item's own name.
                out.add(new ColumnMeta(item.getAlias() != null ? item.getAlias() : source != null ? source.getName() : item.getName(), false, attrs));
                values.add(item.getValue());
            }
        }
    }

    private static OutputResult project(List<ColumnMeta> out, List<Expression> values, List<Map<String, Object>> rows) throws SqlException {
        List<Row> result = new ArrayList<Row>();
        for (Map<String, Object> row : rows) {
            Object[] v = new Object[values.size()];
            // Each result value is its select expression evaluated on the row, in the order of
            // out.
            for (int i = 0; i < v.length; i++) {
                v[i] = values.get(i).evaluate(row);
            }
            result.add(new Row(v));
        }
        return new OutputResult(out.toArray(new ColumnMeta[0]), result);
    }
}
