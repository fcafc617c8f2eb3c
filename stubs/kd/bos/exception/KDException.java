/*
 * Stand-in for the platform's kd.bos.exception.KDException, which can't be had here. It has the
 * constructors that the library calls; the message is the text given.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String errorCode, String message) {
        super(message);
    }

    public KDException(String errorCode, String message, Throwable cause) {
        super(message, cause);
    }

    public KDException(String errorCode, Object[] args) {
        super(join(args));
    }

    private static String join(Object[] args) {
        StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            builder.append(builder.length() == 0 ? "" : " ").append(arg);
        }
        return builder.toString();
    }
}
