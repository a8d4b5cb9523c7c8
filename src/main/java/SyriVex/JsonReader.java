package SyriVex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import java.io.IOException;

/**
 * Parses a JSON text and selects a node in it by a path such as /json/a/b, where /json is the
 * root, a step is a field name (".tag" too) and [i] is the i-th element, counted from 1.
 */
public class JsonReader {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private String text = "";
	private JsonNode root = NullNode.getInstance();
	private JsonNode current = root;

	public void setText(String value) {
		text = (value == null) ? "" : value;
	}

	/** Parses the text set; an empty text is JSON null. */
	public void parse() throws ApiException {
		try {
			// A blank text is taken as JSON null rather than passed to the parser.
			root = text.trim().isEmpty() ? NullNode.getInstance() : MAPPER.readTree(text);
		} catch (IOException e) {
			throw new ApiException(600, "Invalid JSON in the response: " + ApiException.describe(e));
		}
		current = root;
	}

	/** Selects the node at the path; throws when the path is not in the document. */
	public void setXPath(String path) throws ApiException {
		JsonNode node = root;
		String[] steps = path.split("/");
		// A null node ends the walk, and the check below then throws.
		for (int i = 0; i < steps.length && node != null; i++) {
			String step = steps[i];
			// The leading '/' gives an empty first step, so "json" is skipped only right after it.
			// "/json/a/[2]" reads a[1].
			if (step.isEmpty() || (i == 1 && step.equals("json"))) {
				continue;
			}
			if (step.startsWith("[") && step.endsWith("]")) {
				// Indexes count from 1, so [1] is element 0. [0] asks for -1, which Jackson
				// answers with null.
				node = node.get(Integer.parseInt(step.substring(1, step.length() - 1)) - 1);
			} else {
				// On an array, or on a value, get(name) gives null, and the path then fails.
				node = node.get(step);
			}
		}
		if (node == null) {
			throw new ApiException(600, "The response has no " + path + ".");
		}
		current = node;
	}

	public JsonNode getNode() {
		return current;
	}
}
