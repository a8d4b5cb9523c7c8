package SyriVex;

/**
 * An error raised while a script runs; code names the part or the error kind.
 */
public class RSBException extends SqlException {

    public RSBException(String code, String msg) {
        super(code, msg);
    }
}
