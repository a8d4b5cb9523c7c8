/*
 * Fills in each bracketed name in the text with an attribute value from the ConfigModel, passing
 * it through any piped formatters. For example, with x set to 1, "a[x]b" yields "a1b". Unbracketed
 * text is copied unchanged.
 */
package SyriVex;

/**
 * An attribute value of a script element: text in which [name] stands for the value of an
 * attribute, and [name | f(args) | ...] for that value passed through formatters in turn.
 */
public class ScriptExpression {

    private final String text;

    public ScriptExpression(String text, ScriptNode node) {
        this.text = text;
    }

    public String evaluate(ConfigModel cm) throws RSBException {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (int start = text.indexOf('['); start >= 0; start = text.indexOf('[', i)) {
            int end = text.indexOf(']', start);
            // A '[' with no ']' after it ends the substitution, and the rest of the text, that '['
            // included, is copied as it stands.
            if (end < 0) {
                break;
            }
            out.append(text, i, start).append(value(text.substring(start + 1, end), cm));
            i = end + 1;
        }
        // Appends the text after the last ']' that was filled in.
        return out.append(text.substring(i)).toString();
    }

    private static String value(String expression, ConfigModel cm) throws RSBException {
        String[] parts = expression.split("\\|");
        String value = cm.getAttribute(parts[0].trim());
        for (int k = 1; k < parts.length; k++) {
            String call = parts[k].trim();
            int open = call.indexOf('(');
            // Arguments lie between the first '(' and the last ')'. "f( a , b )" gives "a , b",
            // which splits into ["a", "b"].
            String args = open < 0 ? "" : call.substring(open + 1, call.lastIndexOf(')')).trim();
            try {
                // A null value reaches the formatter as "", and no arguments means an empty array.
                value = FormatterRegistry.create(open < 0 ? call : call.substring(0, open).trim())
                        .formatValue(value == null ? "" : value, args.isEmpty() ? new String[0] : args.split("\\s*,\\s*"));
            } catch (SqlException e) {
                throw RSBException.of(e);
            }
        }
        return value == null ? "" : value;
    }
}
