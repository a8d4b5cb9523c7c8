package SyriVex;

import java.util.Stack;

/**
 * The context of a script run by ScriptRunner: the scripts being run (innermost last), the
 * Location folder the script files come from, and the run's ConfigModel.
 */
public class RequestContext extends ExecutionContext implements OperationContext {

    public final Stack<ScriptNode> scriptStack = new Stack<ScriptNode>();
    public final String rootPath;
    private final ConfigModel config;
    private SessionHandle connection;

    public RequestContext(ServiceRequest request, SqlString query, ArrayValue input, ScriptOutput output, ScriptRunner engine) {
        super(request, query, null, input, output);
        String location = request.getProperty("Location");
        // Ends with the separator so a script file name can be appended as is; null when Location
        // is unset or empty.
        rootPath = PlatformUtil.isNullOrEmpty(location) ? null : new java.io.File(location).getAbsolutePath() + java.io.File.separator;
        // The ConfigModel is made once per context and gets this context, which is only partly
        // built here.
        config = new ConfigModel(this, engine);
    }

    public ConfigModel getConfig() {
        return config;
    }

    /**
     * The session this context was made by; null when it was not made by one.
     */
    public SessionHandle getConnection() {
        return connection;
    }

    void setConnection(SessionHandle connection) {
        this.connection = connection;
    }
}
