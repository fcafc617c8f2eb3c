/*
 * Stand-in for the platform's kd.bos.logging.Log, which can't be had here. It holds only the
 * members that the library calls.
 */
package kd.bos.logging;

public interface Log {

    void error(String message, Throwable error);

    void warn(String message);
}
