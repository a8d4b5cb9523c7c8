/*
 * Splits a setting at its first '=' into a name part and a value, then splits the name part at its
 * first '[' into a trimmed name and an index; the getters convert the value on each call.
 */
package SyriVex;

/**
 * One by-name property request: "Name" or "Name[index]" gets, "Name=value" or "Name[index]=value"
 * sets.
 */
public class ArgumentReader {
	private final String name;
	private final int index;
	private final String value;

	public ArgumentReader(String setting) {
		int eq = setting.indexOf('=');
		String left = (eq < 0) ? setting : setting.substring(0, eq);
		value = (eq < 0) ? null : setting.substring(eq + 1);
		int br = left.indexOf('[');
		name = ((br < 0) ? left : left.substring(0, br)).trim();
		// With "Size[ 2 ]=0x10", name is "Size", index is 2 and getInt gives 16; with no brackets,
		// index is -1.
		index = (br < 0) ? -1 : Integer.parseInt(left.substring(br + 1, left.indexOf(']', br)).trim());
	}

	public boolean isNamed(String n) {
		return name.equalsIgnoreCase(n);
	}

	public boolean isGet() {
		return value == null;
	}

	public int getIndex() {
		return index;
	}

	public String getString() {
		return value;
	}

	public int getInt() {
		return Integer.decode(value.trim());
	}

	public long getLong() {
		return Long.parseLong(value.trim());
	}

	public boolean getBoolean() {
		return Boolean.parseBoolean(value.trim());
	}
}
