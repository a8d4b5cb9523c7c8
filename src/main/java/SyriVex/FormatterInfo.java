package SyriVex;

/**
 * A formatter class found by FormatterRegistry: its name in scripts (the class name less
 * "Formatter", lower case), its type, where it was found, and its kind: 2 gives its usage, 3 a
 * description, 4 its info by name.
 */
public class FormatterInfo {

    private final Class<?> type;
    private final String library;

    public FormatterInfo(Class<?> type, String library) {
        this.type = type;
        this.library = library;
    }

    public Class<?> getFormatterClass() {
        return type;
    }

    public String getClassName() {
        return type.getName();
    }

    public String getShortName() {
        // Only a trailing "Formatter" is removed: PsvEscapeFormatter gives "psvescape".
        return type.getSimpleName().replaceFirst("Formatter$", "").toLowerCase();
    }

    public String getType() {
        return "attribute";
    }

    public String getLibrary() {
        return library;
    }

    public String getModule() {
        return type.getPackageName();
    }

    public int getKind() {
        // Usage is checked first, so a class that implements both interfaces is kind 2.
        return FormatterWithUsage.class.isAssignableFrom(type) ? 2 : FormatterWithDescription.class.isAssignableFrom(type) ? 3 : 4;
    }
}
