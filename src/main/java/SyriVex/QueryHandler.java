/*
 * Prepares a GET request against the API for one SQL table. setUp resolves the session and table
 * metadata, builds the request path from the statement's filter and a required ProjectId
 * parameter, forms the full URL and sets up an XPath reader whose listener is this handler.
 * initRequestor then wraps a client for that URL together with that reader. initialize,
 * handleResponse and execute do nothing here, and shouldRetry always answers false.
 */
package SyriVex;

public class QueryHandler implements SqlVisitor, XPathListener {

    protected String tableName;
    protected String apiUrl;
    protected SessionInfo session;

    protected TableMeta tableMeta;
    protected RequestBuilder requestBuilder;

    protected ErrorChecker errorChecker;
    /**
     * Created by initQuery at the end of setUp; initRequestor hands it to the requestor, so
     * initRequestor has to run after setUp or the requestor gets no reader and no URL.
     */
    protected XPathReader xpathQuery;
    protected ApiRequestor requestor;
    protected ExecutionContext context;

    @Override
    public void initialize(ServiceRequest session, SqlString statement, ResultSink sink) throws SqlException {
        // no implementation needed here.
    }

    @Override
    public void handleResponse(ApiResponse response, ResultSink sink) throws SqlException {
        // no implementation needed here.
    }

    @Override
    public boolean shouldRetry(ResultSink sink) throws SqlException {
        // A failed response is never retried by this handler.
        return false;
    }

    @Override
    public void execute(ExecutionContext ctx) throws SqlException {

    }

    /**
     * Order matters: tableMeta must exist before setProjectId reads the ProjectId column, and build
     * runs after the filter and parameters are added, before getPath is read.
     */
    public void setUp(ServiceRequest request, SqlString statement, ResultSink sink) throws SqlException {
        this.tableName = statement.getTable().getName();
        this.session = ClassMapper.getSession(request, tableName, true);
        context = sink.getContext();
        tableMeta = ClassMapper.getTableMeta(context, tableName);
        requestBuilder = new RequestBuilder(statement.getTable(), tableMeta);
        requestBuilder.setSession(this.session);
        requestBuilder.setFilter(statement.getFilter());
        setProjectId(request.getProperty("ProjectId"));
        requestBuilder.build();
        // The URL is the configured base plus the path that build just produced; reading getPath
        // before build would miss the filter and ProjectId parameter.
        apiUrl = AutifyApiConfig.getBaseUrl(request) + requestBuilder.getPath();
        // Created before initQuery because initQuery gives this same checker to the reader, and
        // initRequestor later wraps it in the error handler as well.
        errorChecker = new ErrorChecker(AutifyApiConfig.getErrorPaths());
        initQuery();
    }

    protected void initRequestor(ServiceRequest request) throws SqlException {
        ApiRequestClient client = AutifyApiConfig.createRequest(request, "GET");
        client.setUrl(apiUrl);
        requestor = new ApiRequestor(client, xpathQuery);
        // Both the reader and this handler check responses with the one errorChecker made in
        // setUp.
        requestor.addHandler(new ErrorResponseHandler(errorChecker));
    }

    private void setProjectId(String projectId) throws SqlException {
        if (!PlatformUtil.isNullOrEmpty(projectId)) {
            ColumnMeta columnMeta = tableMeta.getColumn("ProjectId");
            // The column's name (ProjectId for a table without that column, such as sys_connect)
            // is lower-cased to form the request parameter name.
            requestBuilder.addParameter((columnMeta != null ? columnMeta.getName() : AutifyApiConfig.projectIdParam).toLowerCase(), projectId);
        } else {
            // A null or empty ProjectId ends setUp here with code "500", before the request is
            // built or any URL exists.
            throw  LicenseExceptionFactory.create("500", "You must provide ProjectId. Refer to the help documentation to obtain ProjectId.",
                    new Object[0]);
        }
    }

    protected void initQuery() throws SqlException {
        xpathQuery = new XPathReader(context);
        // The reader selects "/json" unless the context's xpath property is set to a non-empty
        // value.
        String xpath = "/json";
        if (!PlatformUtil.isNullOrEmpty(context.getProperty("xpath"))) {
            xpath = context.getProperty("xpath");
        }
        xpathQuery.setXPath(xpath);
        // The reader reports back to this handler, which implements XPathListener.
        xpathQuery.setListener(this);
        xpathQuery.setErrorChecker(this.errorChecker);
    }

}
