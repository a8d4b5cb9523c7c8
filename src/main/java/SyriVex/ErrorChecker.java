package SyriVex;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.Hashtable;

/**
 * Finds an error in an API answer at the configured JSON paths (errormessagepath,
 * errorcodepath); a path step into an array reads its first element.
 */
public class ErrorChecker {

    private final Hashtable<String, String[]> paths;

    public ErrorChecker(Hashtable<String, String[]> paths) {
        this.paths = paths;
    }

    public String getMessage(JsonNode json) {
        return find(json, "errormessagepath");
    }

    public String getCode(JsonNode json) {
        return find(json, "errorcodepath");
    }

    private String find(JsonNode json, String key) {
        String[] list = paths.get(key);
        // Paths are tried in order and the first that yields a value wins; a null answer or no
        // configured paths gives null.
        for (int i = 0; json != null && list != null && i < list.length; i++) {
            JsonNode node = json;
            for (String step : XPathReader.steps(list[i])) {
                // path returns a missing node instead of null, so an absent step does not throw;
                // the result simply is not a value node.
                node = node.isArray() ? node.path(0).path(step) : node.path(step);
            }
            if (node.isArray()) {
                // An array at the end of the path reads its first element.
                node = node.path(0);
            }
            if (node.isValueNode()) {
                return node.asText();
            }
        }
        return null;
    }
}
