package SyriVex;

/**
 * Matches file names against a pattern: '*' stands for any run of characters, '?' for one
 * character, and '<' for any run that stops before the name's last '.' ("<.txt" matches "a.b.txt",
 * "<" alone matches "readme" but not "a.txt").
 */
class WildcardMatcher {

    public static boolean matches(String name, String pattern, boolean ignoreCase) {
        if (ignoreCase) {
            name = name.toLowerCase();
            pattern = pattern.toLowerCase();
        }
        // The last dot is found once over the whole name, so every '<' stops before that same dot.
        return matchFrom(name, 0, pattern, 0, name.lastIndexOf('.'));
    }

    private static boolean matchFrom(String name, int i, String pattern, int j, int lastDot) {
        while (j < pattern.length()) {
            char c = pattern.charAt(j);
            if (c == '*' || c == '<') {
                // When no dot lies at or after i, '<' acts like '*' and may run to the end of the
                // name.
                int end = (c == '<' && lastDot >= i) ? lastDot : name.length();
                // k runs up to end inclusive, so the run may also be empty.
                for (int k = i; k <= end; k++) {
                    if (matchFrom(name, k, pattern, j + 1, lastDot))
                        return true;
                }
                return false;
            }
            if (i >= name.length() || (c != '?' && c != name.charAt(i)))
                return false;
            i++;
            j++;
        }
        // The whole name must be used up; leftover characters fail the match.
        return i == name.length();
    }
}
