/*
 * Stand-in for the platform's kd.bos.util.StringUtils, which can't be had here. It holds only the
 * members that the library calls.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
