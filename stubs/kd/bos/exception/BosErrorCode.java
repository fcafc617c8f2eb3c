/*
 * Stand-in for the platform's kd.bos.exception.BosErrorCode, which can't be had here. It holds only
 * the error codes that the library uses.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final String bosElasticSearch = "bos.elasticsearch";

    public static final String systemError = "bos.systemError";
}
