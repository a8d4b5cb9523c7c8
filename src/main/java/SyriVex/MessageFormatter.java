package SyriVex;

/**
 * Formats a message pattern with {0}-style arguments.
 */
public class MessageFormatter {

    public static String format(String pattern, Object... args) {
        return LicenseExceptionFactory.create(pattern, args);
    }
}
