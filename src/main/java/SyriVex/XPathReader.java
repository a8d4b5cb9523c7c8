package SyriVex;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the rows of an API answer at an xpath such as /json or /json/a/b: each step goes into
 * that field of every element reached (into every element of an array); every object found at
 * the end is one row, handed to the listener as the context's current item.
 */
public class XPathReader {

    private final ExecutionContext context;
    /**
     * With the default path each object at the root, or each element of a root array, is one row.
     */
    private String xpath = "/json";
    private XPathListener listener;

    public XPathReader(ExecutionContext context) {
        this.context = context;
    }

    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    public void setListener(XPathListener listener) {
        this.listener = listener;
    }

    /**
     * The answer's errors are checked by the requestor's ErrorResponseHandler before rows are read.
     */
    public void setErrorChecker(ErrorChecker errorChecker) {
    }

    /**
     * The field names of a path, without the leading json root.
     */
    static List<String> steps(String path) {
        List<String> steps = new ArrayList<String>();
        for (String s : path.split("/")) {
            // Empty pieces from doubled or edge slashes are dropped, and so is each "json" while
            // no step is kept yet, but only for a path starting with /json: "/json/json/a" gives
            // [a], "json/a" gives [json, a].
            if (!s.isEmpty() && !(steps.isEmpty() && s.equals("json") && path.startsWith("/json"))) {
                steps.add(s);
            }
        }
        return steps;
    }

    public void read(ApiResponse response) throws SqlException {
        // The listener sees the response even when the path finds no row.
        if (listener != null) {
            listener.handleResponse(response, context);
        }
        JsonNode json = response.getJson();
        List<JsonNode> nodes = new ArrayList<JsonNode>();
        // A response with no JSON leaves no nodes, so no row reaches the listener.
        if (json != null) {
            nodes.add(json);
        }
        for (String step : steps(xpath)) {
            List<JsonNode> found = new ArrayList<JsonNode>();
            for (JsonNode n : nodes) {
                // An array is searched one level deep; an element that is itself an array has no
                // fields and drops out.
                for (JsonNode e : n.isArray() ? n : List.of(n)) {
                    // has is true for a field set to JSON null, so a null node can reach the next
                    // step or become a row.
                    if (e.has(step)) {
                        found.add(e.get(step));
                    }
                }
            }
            // Elements lacking the step drop out; once nodes is empty the remaining steps find
            // nothing.
            nodes = found;
        }
        for (JsonNode n : nodes) {
            // At the end an array gives one row per element; a scalar becomes a row with one
            // unnamed value.
            for (JsonNode e : n.isArray() ? n : List.of(n)) {
                ArrayValue item = new ArrayValue();
                flatten("", e, item);
                // The current item is replaced for each row, so the listener must read it during
                // execute.
                context.setCurrentItem(item);
                if (listener != null) {
                    listener.execute(context);
                }
            }
        }
    }

    /**
     * Names join with dots, array indexes included: {"a":{"b":1},"c":[5,6]} gives a.b=1, c.0=5 and
     * c.1=6; an empty object or array adds nothing.
     */
    private static void flatten(String prefix, JsonNode node, ArrayValue item) {
        if (node.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> f = it.next();
                flatten(prefix + f.getKey() + ".", f.getValue(), item);
            }
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                flatten(prefix + i + ".", node.get(i), item);
            }
        } else {
            // The trailing dot is cut, so a scalar at the top has the empty name; JSON null
            // becomes null, other scalars their text.
            item.setValue(prefix.substring(0, Math.max(0, prefix.length() - 1)), node.isNull() ? null : node.asText());
        }
    }
}
