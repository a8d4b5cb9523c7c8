package SyriVex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A mutable text value: set, append, format and edit in place. A buffer set to null holds "".
 */
public class TextBuffer {
	private final StringBuilder text = new StringBuilder();

	public TextBuffer() {
	}

	public TextBuffer(String value) {
		set(value);
	}

	public String get() {
		return text.toString();
	}

	public void set(String value) {
		// set(null) leaves the buffer empty, since append ignores null.
		text.setLength(0);
		append(value);
	}

	public void clear() {
		text.setLength(0);
	}

	public int length() {
		return text.length();
	}

	public char charAt(int index) {
		return text.charAt(index);
	}

	public void append(String value) {
		if (value != null) {
			text.append(value);
		}
	}

	public void append(char c) {
		text.append(c);
	}

	public void append(TextBuffer value) {
		text.append(value.text);
	}

	public void appendNumber(long value) {
		text.append(value);
	}

	/** Appends the value URL-encoded as UTF-8, a space as %20. */
	public void appendEncoded(String value) {
		// URLEncoder writes a space as "+"; a literal "+" is already "%2B", so "a b" gives "a%20b"
		// and "a+b" keeps its "%2B". Null appends nothing.
		text.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20"));
	}

	/** Appends String.format(fmt, args). */
	public void appendFormat(String fmt, Object... args) {
		// String.format uses the default locale, so separators and decimal points can differ
		// between machines.
		text.append(String.format(fmt, args));
	}

	/** Replaces the text with String.format(fmt, args). */
	public void format(String fmt, Object... args) {
		set(String.format(fmt, args));
	}

	public void trim() {
		set(get().trim());
	}

	/** Removes every c at the end. */
	public void trimEnd(char c) {
		// "x,,", trimmed of ',', gives "x"; other characters at the end stop it.
		while (text.length() > 0 && text.charAt(text.length() - 1) == c) {
			text.setLength(text.length() - 1);
		}
	}

	/** Keeps the characters from start up to, not including, end. */
	public void truncate(int start, int end) {
		set(text.substring(start, end));
	}

	/** Removes the first n characters. */
	public void deleteStart(int n) {
		// An n past the length empties the buffer rather than throwing.
		text.delete(0, Math.min(n, text.length()));
	}

	public String substringFrom(int start) {
		return text.substring(start);
	}

	public int indexOf(char c) {
		// -1 when c is absent.
		return text.indexOf(String.valueOf(c));
	}

	public boolean endsWith(String s) {
		return get().endsWith(s);
	}

	public boolean contains(String s) {
		return text.indexOf(s) >= 0;
	}

	public boolean equalsText(String s) {
		return get().equals(s);
	}

	/**
	 * Lowercases by the default locale's rules.
	 */
	public void toLower() {
		set(get().toLowerCase());
	}

	/** Replaces every occurrence of target. */
	public void replace(String target, String replacement) {
		set(get().replace(target, replacement));
	}
}
