/*
 * Reads rsb:info markup with two regular expressions: each tag found is split into attributes, and
 * the tag's name, without any prefix, decides which field it fills. The constructor does nothing,
 * so the fields stay empty until parse is called. Calling parse again overwrites usage and
 * description and appends further groups, inputs and outputs.
 */
package SyriVex;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rsb:info text of a formatter read for listing: its usage (title), description, groups (the
 * ns prefixes), inputs and outputs. Attribute values may be quoted or not.
 */
public class FormatterDescriptor {

    /**
     * Group 1 is the tag name with an optional prefix, such as "rsb:input"; group 2 is the
     * attribute text up to the first '>'.
     */
    private static final Pattern TAG = Pattern.compile("<\\s*([\\w:]+)([^>]*)>");
    /**
     * A value may be single-quoted, double-quoted or bare, and lands in group 2, 3 or 4
     * respectively.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w:#]+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s'\">]+))");

    public String usage = "";
    private String description = "";
    private final Vector<String> groups = new Vector<String>();
    private final Vector<FormatterParameter> inputs = new Vector<FormatterParameter>();
    private final Vector<FormatterParameter> outputs = new Vector<FormatterParameter>();

    /**
     * A descriptor for the formatter of that class, read from the source given (none for text).
     */
    public FormatterDescriptor(Object source, String className) {
    }

    public void parse(String info) {
        // A null info reads as empty text, so no tag is found.
        Matcher tag = TAG.matcher(info == null ? "" : info);
        while (tag.find()) {
            // Attribute names are compared without case, so TITLE= and title= fill the same key.
            java.util.Map<String, String> attrs = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Matcher a = ATTR.matcher(tag.group(2)); a.find();) {
                // The first group that matched gives the value; when an attribute repeats in a
                // tag, the last value wins.
                attrs.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4));
            }
            // The prefix is cut off at the first ':', so "rsb:info" gives "info"; without a colon
            // indexOf is -1 and the whole name stays.
            String name = tag.group(1).substring(tag.group(1).indexOf(':') + 1);
            if (name.equals("info")) {
                usage = attrs.getOrDefault("title", "");
                description = attrs.getOrDefault("desc", "");
            } else if (name.equals("ns") && attrs.containsKey("prefix")) {
                groups.add(attrs.get("prefix"));
            } else if (name.equals("input") || name.equals("output")) {
                FormatterParameter p = new FormatterParameter();
                p.name = attrs.getOrDefault("name", "");
                p.description = attrs.getOrDefault("desc", "");
                // required is true only for the value "true" in any case; if the attribute is
                // missing it is false.
                p.required = "true".equalsIgnoreCase(attrs.get("required"));
                // default stays null when the attribute is absent, unlike the name and desc
                // fields, which default to "".
                p.defaultValue = attrs.get("default");
                (name.equals("input") ? inputs : outputs).add(p);
            }
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * The live vectors are returned, so callers that change them change this descriptor.
     */
    public Vector getGroups() {
        return groups;
    }

    public Vector getInputs() {
        return inputs;
    }

    public Vector getOutputs() {
        return outputs;
    }
}
