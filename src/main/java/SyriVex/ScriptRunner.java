package SyriVex;

import org.w3c.dom.Element;

/**
 * Runs the connector's scripts and those of the Location folder, which take the place of embedded
 * ones of the same name. rsb:set gives an attribute the value of its text ([name] and
 * [name | formatter()] stand for values), rsb:script runs its body, rsb:push op="..." runs an
 * operation and pushes the items it yields, rsb:call op="..." out="x" runs the body once for
 * each item the operation yields (rsb:push item="x" pushes that item), a bare rsb:push pushes the
 * script's attributes as an item, rsb:throw raises an error of its code and desc; rsb:try,
 * rsb:equals and their parts run by their own handlers (ScriptNode).
 */
public class ScriptRunner implements TemplateEngine {

    private final ServiceRequest request;
    private final SqlString query;
    private final TemplateCache cache = new TemplateCache();

    public ScriptRunner(ServiceRequest request, SqlString query) {
        this.request = request;
        this.query = query;
    }

    /**
     * The script of that file name in the Location folder, else in the connector's embedded
     * scripts; null when there is none.
     */
    public Script loadScript(String fileName, int kind) throws Exception {
        java.io.File file = request.getSchemaFile(fileName);
        if (file != null) {
            // Read as UTF-8 with a leading byte order mark removed, so parsing starts at the XML.
            return new Script(fileName, new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8).replaceFirst("^\uFEFF", ""), file.getPath());
        }
        String xml = ScriptRegistry.forConnector(AutifyDriverSettings.productName).getScript(fileName);
        // An embedded script has a null path, which makes execute build an InlineScript root.
        return xml == null ? null : new Script(fileName, xml, null);
    }

    public ExecutionContext createContext(ScriptArguments args, ScriptOutput output) {
        return new RequestContext(request, query, args.getInput(), output, this);
    }

    @Override
    public TemplateCache getCache() {
        return cache;
    }

    /**
     * Runs the script for the connection's User and reports its result to the connection; an
     * error keeps the code and message it was raised with.
     */
    public void execute(ExecutionContext context, Script script) throws SqlException {
        context.setScript(script);
        for (ColumnMeta c : script.getInfo().getColumns()) {
            if (c.isInput()) {
                context.bindDefault(c.getName(), c.getAttribute("default"));
            }
        }
        RequestContext rc = (RequestContext) context;
        // A script without a file path runs from an InlineScript root.
        ScriptNode root = script.getPath() == null ? new InlineScript(script.getRoot(), script.getName()) : new ScriptNode(script.getRoot(), script.getPath());
        // The caller's user is saved here and restored in finally; an empty User property runs the
        // script with no user.
        User user = AuthContext.getCurrentUser();
        String name = request.getProperty("User");
        AuthContext.setCurrentUser(PlatformUtil.isNullOrEmpty(name) ? null : new User(name));
        // Pushed before the try and popped in finally, so the stack stays balanced on errors.
        rc.scriptStack.push(root);
        long start = System.currentTimeMillis();
        boolean passed = false;
        try {
            run(root, rc.getConfig());
            passed = true;
        } catch (RSBException e) {
            // A wrapped SqlException is thrown as itself, keeping its code and message; other
            // errors pass unchanged.
            throw e.getCause() instanceof SqlException ? (SqlException) e.getCause() : e;
        } finally {
            rc.scriptStack.pop();
            AuthContext.setCurrentUser(user);
            // Reported on every run, with passed false on any error; elapsed is in whole seconds,
            // so 2500 ms reports 2.
            request.scriptCompleted(script, passed, (System.currentTimeMillis() - start) / 1000);
        }
    }

    /**
     * Runs the child nodes of a node in order, each by its handler.
     */
    public void run(ScriptNode parent, ConfigModel cm) throws RSBException {
        // Iterates a copy so handlers may detach children while the loop runs.
        for (ScriptNode child : new java.util.ArrayList<ScriptNode>(parent.getChildren())) {
            ((ScriptElement) child.handler).execute(cm);
        }
    }

    /**
     * Runs an element that has no handler of its own.
     */
    void step(ScriptNode node, ConfigModel cm) throws SqlException {
        Element e = node.getElement();
        ExecutionContext context = cm.request;
        String name = Script.localName(e);
        if (name.equals("info")) {
            return;
        } else if (name.equals("script")) {
            run(node, cm);
        } else if (name.equals("set")) {
            cm.setAttribute(e.getAttribute("attr"), new ScriptExpression(e.getAttribute("value"), node).evaluate(cm));
        } else if (name.equals("push") && e.hasAttribute("item")) {
            ArrayValue item = (ArrayValue) context.getObject("item:" + e.getAttribute("item"));
            context.getOutput().push(item == null ? new ArrayValue() : item.copy());
        } else if (name.equals("push") && e.hasAttribute("op")) {
            runOperation(e.getAttribute("op"), context);
        } else if (name.equals("push")) {
            context.getOutput().push(context.getProperties());
        } else if (name.equals("call")) {
            ScriptOutput output = context.getOutput();
            ScriptOutput yielded = new ScriptOutput();
            // The operation's items are collected apart and the original output is restored in
            // finally, even when the operation throws.
            context.setOutput(yielded);
            try {
                runOperation(e.getAttribute("op"), context);
            } finally {
                context.setOutput(output);
            }
            // The body runs after the restore, so its pushes reach the outer output. With no items
            // it never runs, and after the loop the last item stays set.
            for (ArrayValue item : yielded.getItems()) {
                context.setObject("item:" + e.getAttribute("out"), item);
                run(node, cm);
            }
        } else if (name.equals("throw")) {
            throw new RSBException(e.getAttribute("code"), new ScriptExpression(e.getAttribute("desc"), node).evaluate(cm));
        } else if (name.equals("rich_template")) {
            new UnsupportedRichTemplate(e.getAttribute("name"), e.getAttribute("mode")).load(cm);
        } else {
            throw new RSBException("rsb", "The element " + e.getTagName() + " is not supported.");
        }
    }

    private void runOperation(String op, ExecutionContext context) throws SqlException {
        if (op.equals("genericv3adoProviderOperationCaller")) {
            String operation = context.getProperty("operationName");
            // An empty operationName reads data only when the script is sys_data.
            if (PlatformUtil.isNullOrEmpty(operation) && "sys_data".equalsIgnoreCase(context.getScript().getInfo().getName())) {
                data(context);
            } else if ("Select".equalsIgnoreCase(operation)) {
                select(context);
            } else if ("testconnection".equalsIgnoreCase(operation)) {
                QueryHandler handler = new QueryHandler();
                handler.setUp(request, query, context);
                handler.initRequestor(request);
                // A failure to start the requestor propagates, so Success is pushed only after a
                // good start.
                handler.requestor.start();
                context.setCurrentItem(new ArrayValue());
                context.getCurrentItem().setValue("Success", "true");
                context.pushCurrentItem();
            } else if ("RunTestPlan".equalsIgnoreCase(operation)) {
                runTestPlan(context);
            } else {
                // The message names the operation as given, even when it is null.
                throw LicenseExceptionFactory.create("ExecuteException", "The operation {0} is not supported.", new Object[]{operation});
            }
        } else if (op.equals("coreInstallLicense")) {
            ArrayValue input = context.getInputItem();
            LicenseManager.installLicense(input.getValue("productkey"), input.getValue("name"), input.getValue("email"), input.getValue("filelocation"));
        } else if (op.equals("coreListIndexes")) {
            listIndexes(context);
        } else if (op.equals("rsbAuthenticateUser")) {
            execute(new AuthenticateUserFunction(), context);
        } else if (op.equals("rsbListFormatters")) {
            execute(new FormatterListOperation(), context);
        } else if (op.equals("coreClearMetadataCache")) {
            request.clearMetadataCache(context.getInputItem().getValue("CacheType"), context.getInputItem().getValue("Name"));
        } else {
            throw LicenseExceptionFactory.create("ExecuteException", "The operation {0} is not supported.", new Object[]{op});
        }
    }

    /**
     * Runs an operation on the inputs of the context; an input left out takes the default of the
     * operation's rsb:info.
     */
    private static void execute(SqlFunction operation, ExecutionContext context) throws SqlException {
        // The inputs and defaults come from the operation's own description.
        FormatterDescriptor info = new FormatterDescriptor(null, null);
        info.parse(operation.getDescription());
        for (Object p : info.getInputs()) {
            context.bindDefault(((FormatterParameter) p).name, ((FormatterParameter) p).defaultValue);
        }
        operation.execute(context);
    }

    /**
     * Reads a table page by page: the page provider starts at page index 0, and a handler that
     * read a full page names the next index; the reading ends when a page names none.
     */
    private void select(ExecutionContext context) throws SqlException {
        PageProviderImpl pages = new PageProviderImpl();
        context.setObject("PageProvider", pages);
        // "0" starts at the first page. next is cleared before each page, so a page that sets no
        // next ends the loop.
        String next = "0";
        while (!PlatformUtil.isNullOrEmpty(next)) {
            context.getInputItem().setValue("rows@next", next);
            pages.setNext(null);
            new PaginatedQueryHandler().initialize(request, query, context);
            next = pages.getNext();
        }
    }

    /**
     * sys_data: the rows of the table the Table input names, as items of its columns' values.
     */
    private void data(ExecutionContext context) throws SqlException {
        String table = context.getInputItem().getValue("Table");
        if (PlatformUtil.isNullOrEmpty(table)) {
            throw LicenseExceptionFactory.create("500", "You must provide Table.", new Object[0]);
        }
        // Embedded double quotes are doubled, so the name a"b becomes "a""b".
        SqlString select = SqlString.of("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"");
        try {
            OutputResult result = request.getDbConnection().execute(new DbStatement(new StatementRequest(select, 0, null, null)), new ParamList(), 0);
            for (Row row : result.getRows()) {
                ArrayValue item = new ArrayValue();
                for (int i = 0; i < result.getColumns().length; i++) {
                    Object value = row.getValues()[i];
                    // SQL nulls stay null; other values are their toString.
                    item.setValue(result.getColumns()[i].getName(), value == null ? null : value.toString());
                }
                context.setCurrentItem(item);
                context.pushCurrentItem();
            }
        } catch (SqlException e) {
            // A SqlException passes unchanged; any other error becomes one with code sys_data.
            throw e;
        } catch (Exception e) {
            throw new SqlException("sys_data", ExceptionFormatter.format(e), e);
        }
    }

    /**
     * Starts a run of the test plan PlanId (POST schedules/{PlanId}) and yields Success.
     */
    private void runTestPlan(ExecutionContext context) throws SqlException {
        String planId = context.getInputItem().getValue("PlanId");
        ApiRequestClient client = AutifyApiConfig.createRequest(request, "POST");
        client.setUrl(AutifyApiConfig.getBaseUrl(request) + "schedules/" + java.net.URLEncoder.encode(planId, java.nio.charset.StandardCharsets.UTF_8));
        client.setBody("{}");
        // The response is checked before Success is pushed, so a failed request yields no item.
        new ErrorResponseHandler(new ErrorChecker(AutifyApiConfig.getErrorPaths())).check(client.send());
        ArrayValue item = new ArrayValue();
        item.setValue("Success", "true");
        context.setCurrentItem(item);
        context.pushCurrentItem();
    }

    /**
     * The key columns of every table (or of the input TableName) as index rows.
     */
    private void listIndexes(ExecutionContext context) throws SqlException {
        String only = context.getInputItem().getValue("TableName");
        try {
            for (TableMeta meta : request.getScripts(".RSD")) {
                // Only a null TableName lists every table; otherwise names compare ignoring case.
                if (only != null && !only.equalsIgnoreCase(meta.getName())) {
                    continue;
                }
                for (ColumnMeta c : meta.getColumns()) {
                    // Each key column gives one row, so a key of several columns gives several
                    // rows named PrimaryKey.
                    if (c.isKey()) {
                        ArrayValue item = new ArrayValue();
                        item.setValue("IndexName", "PrimaryKey");
                        item.setValue("ColumnName", c.getName());
                        item.setValue("CatalogName", request.getCatalog());
                        item.setValue("SchemaName", request.getSchema());
                        item.setValue("TableName", meta.getName());
                        item.setValue("IsUnique", "true");
                        item.setValue("IsPrimary", "true");
                        item.setValue("Type", c.getTypeName());
                        item.setValue("SortOrder", "A");
                        context.setCurrentItem(item);
                        context.pushCurrentItem();
                    }
                }
            }
        } catch (SqlException e) {
            throw e;
        } catch (Exception e) {
            throw new SqlException("coreListIndexes", ExceptionFormatter.format(e), e);
        }
    }
}
