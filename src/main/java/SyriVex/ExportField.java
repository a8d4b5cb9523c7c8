package SyriVex;

/**
 * A field of an export table: an optionally prefixed name, a type code and a value.
 */
class ExportField {
	private final String prefix;
	private final String localName;
	private final int type;
	private final String value;

	public ExportField(String prefix, String localName, int type, String value) {
		this.prefix = prefix;
		this.localName = localName;
		this.type = type;
		this.value = value;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getLocalName() {
		return localName;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
