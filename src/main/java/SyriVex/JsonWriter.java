package SyriVex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds one JSON text step by step: objects and arrays are opened and closed, a name is written
 * before each value in an object. toText() gives "" while nothing is written.
 */
public class JsonWriter {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final Deque<JsonNode> open = new ArrayDeque<JsonNode>();
	private JsonNode root;
	private String name;

	public void reset() {
		open.clear();
		root = null;
		name = null;
	}

	public void startObject() {
		ObjectNode o = MAPPER.createObjectNode();
		add(o);
		// Added to its parent before it is pushed, so it lands inside the enclosing container.
		open.push(o);
	}

	public void startArray() {
		ArrayNode a = MAPPER.createArrayNode();
		add(a);
		open.push(a);
	}

	public void endObject() {
		// Pops whatever is on top, whether object or array. Popping with nothing open throws
		// NoSuchElementException.
		open.pop();
	}

	public void endArray() {
		open.pop();
	}

	public void writeName(String value) {
		name = value;
	}

	/** Writes a String, Boolean or Number. */
	public void writeValue(Object value) {
		add(MAPPER.valueToTree(value));
	}

	public String toText() {
		return (root == null) ? "" : root.toString();
	}

	/**
	 * With nothing open, the value becomes the root and replaces any earlier one. In an object,
	 * the last name written is used again until writeName is called.
	 */
	private void add(JsonNode value) {
		if (open.isEmpty()) {
			root = value;
		} else if (open.peek().isArray()) {
			((ArrayNode) open.peek()).add(value);
		} else {
			((ObjectNode) open.peek()).set(name, value);
		}
	}
}
