/*
 * Builds one POST to /<index>/_bulk that carries a delete line for every key. The query parameters
 * from the map are copied unchanged.
 */
package kd.bos.elasticsearch.request;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Request;

/**
 * Deletes documents by primary key in one bulk request. The mapping type is sent only when the
 * server version is 6 or below.
 */
public class DeleteRequest extends ESRequest {
    private String index;
    private List<Object> pks;
    private Map<String, String> parameters;
    private int serverVersion;
    private String type;

    public DeleteRequest(String index, List<Object> pks, Map<String, String> parameters, int serverVersion, String type) {
        this.index = index;
        this.pks = pks;
        this.parameters = parameters;
        this.serverVersion = serverVersion;
        this.type = type;
    }

    @Override
    public Request toESRestRequest() {
        Request request = new Request(RequestType.POST.name(), "/" + index + "/_bulk");
        // parameters must not be null: the loop throws NullPointerException on a null map, while
        // an empty map adds nothing.
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            request.addParameter(parameter.getKey(), parameter.getValue());
        }
        StringBuilder body = new StringBuilder();
        for (Object pk : pks) {
            // The true argument keeps keys in insertion order, so _index comes before _id in each
            // line.
            JSONObject meta = new JSONObject(true);
            meta.put("_index", index);
            // With version 6 and type "_doc", key 7 gives
            // {"delete":{"_index":"i","_type":"_doc","_id":"7"}}. With version 7 the _type entry
            // is left out.
            if (serverVersion <= 6) {
                meta.put("_type", type);
            }
            meta.put("_id", String.valueOf(pk));
            JSONObject line = new JSONObject();
            line.put("delete", meta);
            // Each line ends with a newline, the last one included, as the bulk format needs. An
            // empty key list leaves an empty body.
            body.append(line.toJSONString()).append('\n');
        }
        request.setJsonEntity(body.toString());
        return request;
    }
}
