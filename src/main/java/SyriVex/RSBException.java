package SyriVex;

/**
 * An error raised while a script runs; code names the part or the error kind.
 */
public class RSBException extends SqlException {

    public RSBException(String code, String msg) {
        super(code, msg);
    }

    /**
     * The error as a script error: itself when it is one, else one of its code and message.
     */
    public static RSBException of(SqlException e) {
        if (e instanceof RSBException) {
            // Returned as is, keeping its own code and cause.
            return (RSBException) e;
        }
        RSBException r = new RSBException(e.getCode(), e.getMessage());
        // The original error stays reachable as the cause.
        r.initCause(e);
        return r;
    }
}
