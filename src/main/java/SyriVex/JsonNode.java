package SyriVex;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON document with a cursor. Paths (a.b[0].c) are read from the document's root; select moves
 * the cursor to the node of a path.
 */
public class JsonNode {

    private final com.fasterxml.jackson.databind.JsonNode root;
    private com.fasterxml.jackson.databind.JsonNode current;

    public JsonNode(String json) throws java.io.IOException {
        root = new ObjectMapper().readTree(json);
        current = root;
    }

    public boolean exists(String path) {
        return find(path) != null;
    }

    public void select(String path) {
        // A path that is not found leaves getValue null and size 0.
        current = find(path);
    }

    /**
     * The text of the selected value; null for an object, an array, a JSON null or no node.
     */
    public String getValue() {
        return current == null || current.isContainerNode() || current.isNull() ? null : current.asText();
    }

    public int size() {
        return current == null ? 0 : current.size();
    }

    private com.fasterxml.jackson.databind.JsonNode find(String path) {
        com.fasterxml.jackson.databind.JsonNode node = root;
        // An empty path is the root. split drops trailing empty parts, so "a." reads as "a".
        for (String part : path.isEmpty() ? new String[0] : path.split("\\.")) {
            int bracket = part.indexOf('[');
            String name = bracket < 0 ? part : part.substring(0, bracket);
            if (!name.isEmpty()) {
                // A missing field gives null, and null passes through the remaining steps.
                node = node == null ? null : node.get(name);
            }
            // Indexes count from 0 and apply in order: "m[1][0]" reads m, then its element 1, then
            // that node's element 0.
            for (int i = bracket; i >= 0 && node != null; i = part.indexOf('[', i + 1)) {
                // An index that is not a number throws NumberFormatException; a missing ']' makes
                // substring throw.
                node = node.get(Integer.parseInt(part.substring(i + 1, part.indexOf(']', i))));
            }
        }
        return node;
    }
}
