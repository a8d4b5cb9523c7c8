package SyriVex;

/**
 * Sets up an Autify API request for one table; the visitor callbacks are left empty here.
 */
public class QueryHandler implements SqlVisitor, XPathListener {

    protected String projectName;
    protected String apiUrl;
    protected SessionInfo session;

    protected TableMeta settings;
    protected RequestBuilder projectClient;

    protected ErrorChecker resultCache;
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
        return false;
    }

    @Override
    public void execute(ExecutionContext ctx) throws SqlException {

    }

    /**
     * Order matters: settings must exist before setProjectId reads the ProjectId column, and build
     * runs after the filter and parameters are added, before getPath is read.
     */
    public void setUp(ServiceRequest session, SqlString statement, ResultSink sink) throws SqlException {
        this.projectName = statement.getTable().getName();
        this.session = ClassMapper.getSession(session, projectName, true);
        context = sink.getContext();
        settings = ClassMapper.getTableMeta(context, projectName);
        projectClient = new RequestBuilder(statement.getTable(), settings);
        projectClient.setSession(this.session);
        projectClient.setFilter(statement.getFilter());
        // Fails with code 500 if the session has no ProjectId.
        setProjectId(session.getProperty("ProjectId"));
        projectClient.build();
        apiUrl = AutifyApiConfig.getBaseUrl(session) + projectClient.getPath();
        resultCache = new ErrorChecker(AutifyApiConfig.getErrorPaths());
        initQuery();
    }

    protected void initRequestor(ServiceRequest context) throws SqlException {
        ApiRequestClient reqURL = AutifyApiConfig.createRequest(context, "GET");
        reqURL.setUrl(apiUrl);
        requestor = new ApiRequestor(reqURL, xpathQuery);
        requestor.addHandler(new ErrorResponseHandler(resultCache));
    }

    private void setProjectId(String projectId) throws SqlException {
        if (!PlatformUtil.isNullOrEmpty(projectId)) {
            ColumnMeta columnMeta = settings.getColumn("ProjectId");
            // The column's name (ProjectId for a table without that column, such as sys_connect)
            // is lower-cased to form the request parameter name.
            projectClient.addParameter((columnMeta != null ? columnMeta.getName() : AutifyApiConfig.projectIdParam).toLowerCase(), projectId);
        } else {
            throw  LicenseExceptionFactory.create("500", "You must provide ProjectId. Refer to the help documentation to obtain ProjectId.",
                    new Object[0]);
        }
    }

    protected void initQuery() throws SqlException {
        xpathQuery = new XPathReader(context);
        // Defaults to the JSON root unless the context gives a non-empty xpath property.
        String xpath = "/json";
        if (!PlatformUtil.isNullOrEmpty(context.getProperty("xpath"))) {
            xpath = context.getProperty("xpath");
        }
        xpathQuery.setXPath(xpath);
        xpathQuery.setListener(this);
        xpathQuery.setErrorChecker(this.resultCache);
    }

}
