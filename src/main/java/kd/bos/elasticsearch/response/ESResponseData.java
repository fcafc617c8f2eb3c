package kd.bos.elasticsearch.response;

/**
 * The type that ESResponse parses a response body into.
 */
public interface ESResponseData {

}
