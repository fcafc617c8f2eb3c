/*
 * Holds the version as the string the server sends; nothing here parses it.
 */
package kd.bos.elasticsearch.response;

/**
 * The version part of the answer to GET /.
 */
public class ESVersion {

    /**
     * For example "6.8.23".
     */
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
