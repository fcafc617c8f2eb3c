/*
 * Only version is taken from the reply; its other fields have no property here.
 */
package kd.bos.elasticsearch.response;

/**
 * The answer to GET /.
 */
public class ESInfoResponse implements ESResponseData {

    private ESVersion version;

    public ESVersion getVersion() {
        return version;
    }

    public void setVersion(ESVersion version) {
        this.version = version;
    }
}
