/*
 * Deletes documents by primary key from one index. build turns the index, keys and type into a
 * DeleteRequest with refresh on and a one-minute timeout, and parse checks the outcome. A failed
 * HTTP call is resent through the inherited retry. A successful call whose DeleteResponse reports
 * errors raises BosElasticSearchException carrying the per-item results as JSON.
 */
package kd.bos.elasticsearch.api.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.elasticsearch.config.ESConfig;
import kd.bos.elasticsearch.exception.BosElasticSearchException;
import kd.bos.elasticsearch.request.DeleteRequest;
import kd.bos.elasticsearch.request.ESRequest;
import kd.bos.elasticsearch.response.DeleteResponse;
import kd.bos.elasticsearch.response.ESResponse;

import org.elasticsearch.client.RestClient;

public class DeleteAction extends AbstractESAction<Void> {
    private String index;
    private List<Object> pks;
    private String type;

    public DeleteAction(ESConfig config, String index, List<Object> pks, String type) {
        super(config);
        this.index = index;
        this.pks = pks;
        this.type = type;
    }

    public DeleteAction(RestClient restClient, String index, List<Object> pks, String type) {
        super(restClient);
        this.index = index;
        this.pks = pks;
        this.type = type;
    }

    @Override
    protected Void parse(ESResponse esResponse, ESRequest esRequest,Class responseDataCls) {
        // Null data is treated as success; only an errors flag of true fails the call.
        if (esResponse.isOk()) {
            DeleteResponse deleteResponse = (DeleteResponse) esResponse.getData();
            if (deleteResponse != null && deleteResponse.getErrors()){
                logger.warn("parse error:"+JSON.toJSONString(deleteResponse));
                throw new BosElasticSearchException(JSON.toJSONString(deleteResponse.getItems()));
            }
        } else {
            // retry throws after its last failed attempt and otherwise returns null, so a delete
            // either completes or throws.
            return retry(esResponse,esRequest,responseDataCls);
        }
        return null;
    }

    @Override
    protected Class getResponseDataCls() {
        return DeleteResponse.class;
    }

    @Override
    protected ESRequest build() {
        return new DeleteRequest(index,pks,getParameters(),getServerVersion(),type);
    }

    private Map<String,String> getParameters(){
        Map<String,String> parameters = new HashMap<>();
        // refresh=true makes the deletions visible to searches once the call returns, and timeout
        // bounds how long the server waits.
        parameters.put("refresh","true");
        parameters.put("timeout", "1m");
        return parameters;
    }
}
