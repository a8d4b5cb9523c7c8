package SyriVex;

/**
 * One name and value, as a query parameter or request argument.
 */
public class NameValuePair {
	private final String name;
	private String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
