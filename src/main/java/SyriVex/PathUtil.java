package SyriVex;

public class PathUtil {

    /**
     * A JSON path without a leading $ or '.'; empty for null (the root).
     */
    public static String normalize(String path) {
        // "$.a.b" and ".a.b" both become "a.b", and "$" becomes "".
        return path == null ? "" : path.trim().replaceFirst("^\\$?\\.?", "");
    }
}
