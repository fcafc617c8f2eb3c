/*
 * RequestType.name() gives the HTTP method string, as DeleteRequest uses POST.name().
 */
package kd.bos.elasticsearch.request;

import org.elasticsearch.client.Request;

/**
 * A request that an action builds and turns into the low-level request to send.
 */
public abstract class ESRequest {

    public enum RequestType {
        GET,
        POST
    }

    public abstract Request toESRestRequest();
}
