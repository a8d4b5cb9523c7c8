package SyriVex;

import java.util.Hashtable;
import java.util.Stack;

/**
 * A script run as its element handlers see it: the request it serves, the engine that runs it,
 * the attribute scopes by prefix (_rsb), the elements being run and the line of the last one.
 */
public class ConfigModel {

    public final RequestContext request;
    public final Object engine;
    public final Logger logger;
    public final ConnectionOptions options = new ConnectionOptions();
    private final LogSink log = new LogAdapter(this);
    private final Hashtable<String, AttributeScope> scopes = new Hashtable<String, AttributeScope>();
    private final Stack<ScriptElement> elements = new Stack<ScriptElement>();
    private int line;

    public ConfigModel(RequestContext request, Object engine) {
        this.request = request;
        this.engine = engine;
        this.logger = request.getRequest().getLogger();
        this.options.name = request.getRequest().shareName;
        scopes.put(RsbAttributes.PREFIX, new RsbAttributes(this));
    }

    public void setLine(int line) {
        this.line = line;
    }

    public void push(ScriptElement element) {
        elements.push(element);
    }

    public void pop(ScriptElement element) {
        elements.remove(element);
    }

    /**
     * Logs an error that leaves an element, with the element and its line.
     */
    public void reportError(ScriptElement element, RSBException ex) {
        log.log("SCRIPT|Error", element.getName() + " (line " + line + "): " + ex.getMessage());
    }

    /**
     * The value of an attribute: scope.name reads the scope of that prefix, another name the
     * script's attributes, then its inputs.
     */
    public String getAttribute(String name) throws RSBException {
        int dot = name.indexOf('.');
        AttributeScope scope = dot < 0 ? null : scopes.get(name.substring(0, dot));
        try {
            if (scope != null) {
                return scope.getAttribute(name.substring(dot + 1), false);
            }
            return request.getProperty(name) != null ? request.getProperty(name) : request.getInput(name);
        } catch (SqlException e) {
            throw RSBException.of(e);
        }
    }

    public void setAttribute(String name, String value) throws RSBException {
        int dot = name.indexOf('.');
        AttributeScope scope = dot < 0 ? null : scopes.get(name.substring(0, dot));
        try {
            if (scope == null) {
                request.setProperty(name, value);
            } else {
                scope.setAttribute(name.substring(dot + 1), value);
            }
        } catch (SqlException e) {
            throw RSBException.of(e);
        }
    }
}
