package SyriVex;

/**
 * Process-wide driver settings: Java system properties of the same name, and the value converter
 * for parameter values.
 */
public class Settings {

    /**
     * Static, so it is shared by every connection in the process.
     */
    private static ValueConverter valueConverter = new PassThroughConverter();

    public static boolean getBoolean(String name, boolean def) {
        // def when the system property is unset.
        return PlatformUtil.toBoolean(System.getProperty(name), def);
    }

    public static ValueConverter getValueConverter() {
        return valueConverter;
    }
}
