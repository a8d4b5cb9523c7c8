package SyriVex;

/**
 * The text of an exception as it is shown to a user: its message, or its class name when it has
 * none.
 */
public class ExceptionFormatter {

    public static String format(Throwable ex) {
        String msg = ex.getMessage();
        // An empty message counts as missing, the same as null.
        return msg == null || msg.length() == 0 ? ex.getClass().getName() : msg;
    }
}
