package SyriVex;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A value expression of a statement, evaluated against one row (column name to value).
 */
public abstract class Expression implements Cloneable, ExpressionHolder {

    public abstract Object evaluate(Map<String, Object> row) throws SqlException;

    public DataType getDataType() {
        return DataType.STRING;
    }

    public void accept(VisitorContext v) throws Exception {
    }

    @Override
    public Expression getExpression() {
        return this;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Orders two values: numbers by value (a number against numeric text too), anything else by
     * its text; a null sorts first.
     */
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            // Two nulls are equal; a null is less than any value.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        // Compared as numbers only when at least one side is a Number, so two numeric strings
        // compare as text and "10" sorts before "9". BigDecimal.compareTo ignores scale: 1.0
        // equals 1.
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        // When the other side does not read as a time either, the comparison falls through to
        // text.
        if (a instanceof java.util.Date || b instanceof java.util.Date) {
            Long x2 = toTime(a);
            Long y2 = toTime(b);
            if (x2 != null && y2 != null) {
                return x2.compareTo(y2);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            // false sorts before true; text that does not read as a boolean counts as false.
            return Boolean.compare(PlatformUtil.toBoolean(a.toString(), false), PlatformUtil.toBoolean(b.toString(), false));
        }
        // Case-sensitive comparison by UTF-16 code units, so "B" sorts before "a".
        return a.toString().compareTo(b.toString());
    }

    /**
     * The instant of a date, or of text in ISO-8601 (with an offset) or JDBC timestamp form; null
     * for anything else.
     */
    static Long toTime(Object o) {
        if (o instanceof java.util.Date) {
            return ((java.util.Date) o).getTime();
        }
        try {
            // Text with no offset fails here and is tried next as a JDBC timestamp, which is read
            // in the JVM's default time zone.
            return java.time.OffsetDateTime.parse(o.toString().trim()).toInstant().toEpochMilli();
        } catch (java.time.format.DateTimeParseException e) {
            try {
                return java.sql.Timestamp.valueOf(o.toString().trim()).getTime();
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
    }

    /**
     * The text of a value as the API takes it: a number without trailing zeros or exponent.
     */
    public static String toText(Object o) {
        // 1.500 gives "1.5" and 1E+3 gives "1000". Anything else goes through String.valueOf, so
        // null gives "null".
        return o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : String.valueOf(o);
    }

    /**
     * Whether text matches a LIKE pattern (% any text, _ one character; escape \ takes the next
     * character as it is), ignoring case.
     */
    public static boolean like(String text, String pattern, boolean escapes) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A trailing backslash with nothing after it falls through and matches a literal
            // backslash.
            if (escapes && c == '\\' && i + 1 < pattern.length()) {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%' || c == '_') {
                regex.append(c == '%' ? ".*" : ".");
            } else {
                // Quoting each character keeps regex metacharacters such as . and * literal.
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ match line breaks too; matches requires the whole text to match.
        // CASE_INSENSITIVE without UNICODE_CASE folds only ASCII letters.
        return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(text).matches();
    }

    static BigDecimal toNumber(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            // Accepts exponent form such as "1e3" after trimming; text that is not a number gives
            // null.
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
