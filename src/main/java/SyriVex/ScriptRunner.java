package SyriVex;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs the connector's scripts: rsb:set gives an attribute a value, rsb:script runs its body,
 * rsb:push op="..." runs an operation and pushes the items it yields, rsb:call op="..." out="x"
 * runs the body once for each item the operation yields (rsb:push item="x" pushes that item).
 */
public class ScriptRunner {

    private final ServiceRequest request;
    private final SqlString query;

    public ScriptRunner(ServiceRequest request, SqlString query) {
        this.request = request;
        this.query = query;
    }

    /**
     * The script of that file name in the connector's embedded scripts; null when there is none.
     */
    public Script loadScript(String fileName, int kind) throws Exception {
        String xml = ScriptRegistry.forConnector(AutifyDriverSettings.productName).getScript(fileName);
        return xml == null ? null : new Script(fileName, xml);
    }

    public ExecutionContext createContext(ScriptArguments args, ScriptOutput output) {
        return new ExecutionContext(request, query, null, args.getInput(), output);
    }

    public void execute(ExecutionContext context, Script script) throws SqlException {
        context.setScript(script);
        run(script.getRoot(), context);
    }

    private void run(Element parent, ExecutionContext context) throws SqlException {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String name = Script.localName(e);
            if (name.equals("info")) {
                continue;
            } else if (name.equals("script")) {
                run(e, context);
            } else if (name.equals("set")) {
                context.setProperty(e.getAttribute("attr"), e.getAttribute("value"));
            } else if (name.equals("push") && e.hasAttribute("item")) {
                ArrayValue item = (ArrayValue) context.getObject("item:" + e.getAttribute("item"));
                context.getOutput().push(item == null ? new ArrayValue() : item.copy());
            } else if (name.equals("push")) {
                runOperation(e.getAttribute("op"), context);
            } else if (name.equals("call")) {
                ScriptOutput output = context.getOutput();
                ScriptOutput yielded = new ScriptOutput();
                context.setOutput(yielded);
                try {
                    runOperation(e.getAttribute("op"), context);
                } finally {
                    context.setOutput(output);
                }
                for (ArrayValue item : yielded.getItems()) {
                    context.setObject("item:" + e.getAttribute("out"), item);
                    run(e, context);
                }
            } else {
                throw new RSBException("rsb", "The element " + e.getTagName() + " is not supported.");
            }
        }
    }

    private void runOperation(String op, ExecutionContext context) throws SqlException {
        if (op.equals("genericv3adoProviderOperationCaller")) {
            String operation = context.getProperty("operationName");
            if (PlatformUtil.isNullOrEmpty(operation) && "sys_data".equalsIgnoreCase(context.getScript().getInfo().getName())) {
                data(context);
            } else if ("Select".equalsIgnoreCase(operation)) {
                select(context);
            } else if ("testconnection".equalsIgnoreCase(operation)) {
                QueryHandler handler = new QueryHandler();
                handler.setUp(request, query, context);
                handler.initRequestor(request);
                handler.requestor.start();
                context.setCurrentItem(new ArrayValue());
                context.getCurrentItem().setValue("Success", "true");
                context.pushCurrentItem();
            } else if ("RunTestPlan".equalsIgnoreCase(operation)) {
                runTestPlan(context);
            } else {
                throw LicenseExceptionFactory.create("ExecuteException", "The operation {0} is not supported.", new Object[]{operation});
            }
        } else if (op.equals("coreInstallLicense")) {
            ArrayValue input = context.getInputItem();
            LicenseManager.installLicense(input.getValue("productkey"), input.getValue("name"), input.getValue("email"), input.getValue("filelocation"));
        } else if (op.equals("coreListIndexes")) {
            listIndexes(context);
        } else if (op.equals("coreClearMetadataCache")) {
            request.clearMetadataCache(context.getInputItem().getValue("CacheType"), context.getInputItem().getValue("Name"));
        } else {
            throw LicenseExceptionFactory.create("ExecuteException", "The operation {0} is not supported.", new Object[]{op});
        }
    }

    /**
     * Reads a table page by page: the page provider starts at page index 0, and a handler that
     * read a full page names the next index; the reading ends when a page names none.
     */
    private void select(ExecutionContext context) throws SqlException {
        PageProviderImpl pages = new PageProviderImpl();
        context.setObject("PageProvider", pages);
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
        SqlString select = SqlString.of("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"");
        try {
            OutputResult result = request.getDbConnection().execute(new DbStatement(new StatementRequest(select, 0, null, null)), new ParamList(), 0);
            for (Row row : result.getRows()) {
                ArrayValue item = new ArrayValue();
                for (int i = 0; i < result.getColumns().length; i++) {
                    Object value = row.getValues()[i];
                    item.setValue(result.getColumns()[i].getName(), value == null ? null : value.toString());
                }
                context.setCurrentItem(item);
                context.pushCurrentItem();
            }
        } catch (SqlException e) {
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
                if (only != null && !only.equalsIgnoreCase(meta.getName())) {
                    continue;
                }
                for (ColumnMeta c : meta.getColumns()) {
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
