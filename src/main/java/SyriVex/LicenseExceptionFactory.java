/*
 * Formats a message with MessageFormat and wraps it with a code in an RSBException. createOfKind
 * is the same as create, with the kind used as the code.
 */
package SyriVex;

import java.text.MessageFormat;

/**
 * Builds the engine's errors from a message pattern with {0}-style arguments.
 */
public class LicenseExceptionFactory {

    public static String create(String msg, Object... args) {
        // Quotes are doubled so that MessageFormat prints them literally. When there are no
        // arguments, the pattern comes back as it is.
        return args == null || args.length == 0 ? msg : MessageFormat.format(msg.replace("'", "''"), args);
    }

    public static RSBException create(String code, String msg, Object[] args) {
        return new RSBException(code, create(msg, args));
    }

    public static RSBException createOfKind(String kind, String msg, Object[] args) {
        return create(kind, msg, args);
    }
}
