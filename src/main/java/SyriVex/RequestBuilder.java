/*
 * Build must run before getPath: it fills path and query, which getPath joins with '?' when the
 * query is not empty. Templates come from the session's "paths" property when a session is set,
 * otherwise from the table's other:paths attribute. Filters only fill placeholders; only
 * parameters can reach the query string.
 */
package SyriVex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the API path of a table from its other:paths templates, such as
 * projects/{projectId}/scenarios,projects/{projectId}/scenarios/{id}: the placeholders are filled
 * from the parameters and the filters (by a column's internal name or name, ignoring case), and
 * the template with the most placeholders that can all be filled is taken. Parameters that no
 * placeholder takes go into the query string.
 */
public class RequestBuilder {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)\\}");

    private final TableReference table;
    private final TableMeta meta;
    private SessionInfo session;
    private Hashtable<String, ResultCell> filters = new Hashtable<String, ResultCell>();
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private String path;
    private String query;

    public RequestBuilder(TableReference table, TableMeta meta) {
        this.table = table;
        this.meta = meta;
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }

    public void setFilter(Hashtable<String, ResultCell> filters) {
        this.filters = filters == null ? new Hashtable<String, ResultCell>() : filters;
    }

    public Hashtable<String, ResultCell> getFilters() {
        return filters;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void build() throws SqlException {
        // Lookups ignore case; filter values are put after the parameters, so a filter overrides a
        // parameter of the same name, and each filter can be found by both its internal name and
        // its column name.
        Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        values.putAll(parameters);
        for (ResultCell cell : filters.values()) {
            String internal = cell.getColumn().getAttribute("other:internalname");
            values.put(internal != null ? internal : cell.getColumn().getName(), Expression.toText(cell.getValue()));
            values.put(cell.getColumn().getName(), Expression.toText(cell.getValue()));
        }
        String templates = session != null ? session.getProperty("paths") : meta.getAttribute("other:paths");
        String best = null;
        int bestCount = -1;
        List<String> used = new ArrayList<String>();
        String missing = null;
        // With no templates at all, best stays null, so build throws with a null missing name.
        for (String t : templates == null ? new String[0] : templates.split(",")) {
            Matcher m = PLACEHOLDER.matcher(t.trim());
            StringBuffer b = new StringBuffer();
            List<String> names = new ArrayList<String>();
            boolean complete = true;
            while (m.find()) {
                String value = values.get(m.group(1));
                // One unfilled placeholder drops the whole template; missing keeps the last such
                // name seen across templates, for the error message.
                if (value == null) {
                    complete = false;
                    missing = m.group(1);
                    break;
                }
                names.add(m.group(1));
                // Values are URL-encoded with spaces as %20, and quoteReplacement keeps $ and
                // backslash literal in the replacement.
                m.appendReplacement(b, Matcher.quoteReplacement(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")));
            }
            // Strictly greater keeps the earlier template on ties, and a template with no
            // placeholders still beats -1. Example: with projectId=7 and id=3,
            // projects/{projectId}/scenarios scores 1 and projects/{projectId}/scenarios/{id}
            // scores 2, becoming projects/7/scenarios/3; without id only the first is complete.
            if (complete && names.size() > bestCount) {
                m.appendTail(b);
                best = b.toString();
                bestCount = names.size();
                used = names;
            }
        }
        if (best == null) {
            throw LicenseExceptionFactory.create("500", "The table {0} requires a value for {1}.", new Object[]{table.getName(), missing});
        }
        path = best;
        StringBuilder q = new StringBuilder();
        // A parameter that a chosen placeholder used, compared ignoring case, stays out of the
        // query; the rest go in insertion order, encoded with spaces as +.
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            boolean inPath = false;
            for (String u : used) {
                inPath |= u.equalsIgnoreCase(p.getKey());
            }
            if (!inPath) {
                q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
            }
        }
        query = q.toString();
    }

    public String getPath() {
        return query == null || query.isEmpty() ? path : path + "?" + query;
    }
}
