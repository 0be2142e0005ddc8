// Stand-in for the platform's exception: the message is the error code's template formatted with
// the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String template = errorCode == null ? "" : errorCode.getMessage();
        return args == null || args.length == 0 ? template : String.format(template, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
