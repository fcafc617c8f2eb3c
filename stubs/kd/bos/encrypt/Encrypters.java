/*
 * Stand-in for the platform's kd.bos.encrypt.Encrypters: the platform's password encryption can't
 * be had here. It holds no key and gives the value back as it was given.
 */
package kd.bos.encrypt;

public class Encrypters {

    public static String decode(String value) {
        return value;
    }
}
