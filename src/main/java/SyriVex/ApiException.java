package SyriVex;

/**
 * Error raised by the components; the code tells the kind of failure (e.g. 105 bad password, 113
 * entry outside the output directory, 125 busy).
 */
public class ApiException extends RuntimeException {
	private final int code;

	public ApiException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ApiException(Exception cause) {
		super(describe(cause), cause);
		// Wrapping an ApiException keeps its code; any other cause gets 0.
		this.code = (cause instanceof ApiException) ? ((ApiException) cause).getCode() : 0;
	}

	public int getCode() {
		return code;
	}

	public static String describe(Throwable t) {
		// Falls back to the class name when the throwable has no message.
		return (t.getMessage() == null) ? t.getClass().getName() : t.getMessage();
	}
}
