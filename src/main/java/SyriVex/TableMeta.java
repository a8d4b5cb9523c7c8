/*
 * Holds a table's name, attributes under case-insensitive keys and two column lists that callers
 * fill through the returned lists; getColumn searches only the first list.
 */
package SyriVex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A table or procedure as its script's rsb:info declares it: the info's attributes (title,
 * description, other:paths, ...) and its columns (attr, input and output elements).
 */
public class TableMeta {

    private final String name;
    /**
     * Keys match ignoring case, so "Title" and "title" are one attribute; the constructor copies
     * the given map, and later changes to it do not show here.
     */
    private final Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
    private final List<ColumnMeta> outputs = new ArrayList<ColumnMeta>();

    public TableMeta(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes.putAll(attributes);
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public boolean isHidden() {
        // Either attribute equal to "true" in any case hides the table; a missing attribute gives
        // null and counts as false.
        return "true".equalsIgnoreCase(getAttribute("other:ishidden")) || "true".equalsIgnoreCase(getAttribute("other:isinternal"));
    }

    public List<ColumnMeta> getColumns() {
        return columns;
    }

    public List<ColumnMeta> getOutputs() {
        return outputs;
    }

    public ColumnMeta getColumn(String name) {
        for (ColumnMeta c : columns) {
            // Case-insensitive and first match wins; outputs are not searched, and no match gives
            // null.
            if (c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }
}
