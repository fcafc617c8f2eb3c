/*
 * An unchecked failure of an Elasticsearch call that callers need not declare, with an optional
 * cause.
 */
package kd.bos.elasticsearch.exception;

public class BosElasticSearchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BosElasticSearchException(String message) {
        super(message);
    }

    public BosElasticSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
