package SyriVex;

/**
 * The names one element is written under: its local name and its prefixed forms.
 */
public class TagName {

    private final String[] names;

    public TagName(String local, String... qualified) {
        // The local name is always names[0]; the prefixed forms follow in the given order.
        names = new String[qualified.length + 1];
        names[0] = local;
        System.arraycopy(qualified, 0, names, 1, qualified.length);
    }

    /**
     * The name the node is written under, as listed; the first prefixed form when it is none.
     */
    public String resolve(ScriptNode node) {
        for (String name : names) {
            if (name.equalsIgnoreCase(node.getName())) {
                return name;
            }
        }
        // With no match: TagName("finally", "rsb:finally") gives "rsb:finally", and TagName("x")
        // gives "x".
        return names[names.length > 1 ? 1 : 0];
    }

    /**
     * The local name with the prefix of tag: ("rsb:try", "finally") gives "rsb:finally".
     */
    public static String qualify(String tag, String local) {
        // A tag without ':' gives the local name alone, since indexOf is -1.
        return tag.substring(0, tag.indexOf(':') + 1) + local;
    }
}
