/*
 * Runs one Elasticsearch request per call as a template. execute asks the subclass to build the
 * request and name the response data class, then sends the request through a shared ESRestClient.
 * It wraps the raw HTTP outcome in an ESResponse and passes that to the subclass parse. Transport
 * errors and error statuses never escape executeInternal; they become an ESResponse whose ok flag
 * is false. From parse, subclasses may call retry to resend the same request a configurable number
 * of times, which ends in an exception if no attempt succeeds.
 */
package kd.bos.elasticsearch.api.impl;

import java.io.IOException;

import kd.bos.elasticsearch.client.ESRestClient;
import kd.bos.elasticsearch.config.ESConfig;
import kd.bos.elasticsearch.exception.BosElasticSearchException;
import kd.bos.elasticsearch.factory.ESClientFactory;
import kd.bos.elasticsearch.request.ESRequest;
import kd.bos.elasticsearch.response.ESResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;

/**
 * Action 抽象类，子类需要实现parse、build和getResponseDataCls方法。
 * 其中parse是将es原始response解析成我们的response，
 * build是构建我们自定义的request转换成es原生的request
 * @param <T> parse返回的结果类型
 */
abstract class AbstractESAction<T>{

    /**
     * Set once in a constructor and used for every request and for the server version. With an
     * ESConfig it comes from ESClientFactory; with a RestClient a new wrapper is made around it.
     */
    private ESRestClient esClient;

    protected static final Log logger = LogFactory.getLog("AbstractESAction");

    public AbstractESAction(ESConfig config) {
        this.esClient = ESClientFactory.getClient(config);
    }

    public AbstractESAction(RestClient restClient) {
        this.esClient = new ESRestClient(restClient);
    }

    /**
     * The order matters: build may read getServerVersion, so the client must already be set. The
     * same request and class go on to parse so it can resend them through retry.
     */
    public T execute(){
        ESRequest esRequest = build();
        Class responseDataCls = getResponseDataCls();
        ESResponse esResponse = executeInternal(esRequest,responseDataCls);
        return parse(esResponse,esRequest,responseDataCls);
    }

    public int getServerVersion() {
        return esClient.getServerVersion();
    }


    /**
     * 真正执行请求的逻辑
     */
    protected ESResponse executeInternal(ESRequest esRequest, Class responseDataCls){
        ESResponse esResponse = null;
        try {
            Response response = esClient.execute(esRequest.toESRestRequest());
            String rspString = null;
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                rspString = EntityUtils.toString(httpEntity);
            }
            // Only status 200 counts as success; any other status that reaches here, such as 201,
            // is marked failed with the code in the message.
            if (response.getStatusLine().getStatusCode() == 200) {
                esResponse = new ESResponse(true, "success", null, rspString,null,
                        response.getStatusLine(), response.getHost(), responseDataCls);
            } else {
                esResponse = new ESResponse(false, "fail,status code: " + response.getStatusLine().getStatusCode(),
                        null, rspString,null, response.getStatusLine(),
                        response.getHost(), responseDataCls);
            }
        } catch (IOException | IllegalStateException e) {
            logger.error("execute es request error", e);
            // ResponseException is an IOException that still carries the server response, so its
            // body and status line are kept. Other IO or state errors leave body, status line and
            // host null.
            if (e instanceof ResponseException) {
                Response response  = ((ResponseException) e).getResponse();
                String respString = null;
                try {
                    if (response.getEntity() != null) {
                        respString = EntityUtils.toString(response.getEntity());
                    }
                } catch (IOException ioException){
                }
                esResponse = new ESResponse(false, e.getMessage(), e, respString,null,
                        response.getStatusLine(), null, responseDataCls);
            } else {
                esResponse = new ESResponse(false, e.getMessage(), e, null,null,null,
                        null, responseDataCls);
            }
        }
        return esResponse;
    }

    protected Void retry(ESResponse esResponse, ESRequest esRequest, Class responseDataCls) {
        if (!esResponse.isOk()) {
            retry0(esRequest,responseDataCls);
        }
        return null;
    }

    protected void retry0(ESRequest esRequest, Class responseDataCls) {
        // The attempt count comes from the elasticsearch.retry system property, default 5. A
        // non-numeric value throws NumberFormatException, and a value of 0 or less runs no
        // attempt, so esResponse stays null and the message carries only the count.
        int retrySize = Integer.parseInt(System.getProperty("elasticsearch.retry", "5"));
        boolean success = false;
        ESResponse esResponse = null;
        // Each attempt resends the same request; with the default of 5, failures on tries one and
        // two and success on try three end the loop there. retry0 reports only failure, by
        // throwing, and returns nothing on success.
        for (int i = 0; i < retrySize; i++) {
            esResponse = executeInternal(esRequest,responseDataCls);
            if (esResponse.isOk()) {
                success = true;
                break;
            }
        }
        if (!success) {
            String msg = "Execute error after try " + retrySize + " times!";
            if (esResponse != null) {
                msg += esResponse.toString();
            }
            throw new BosElasticSearchException(msg);
        }
    }

    protected abstract T parse(ESResponse esResponse, ESRequest esRequest, Class responseDataCls);

    protected abstract Class getResponseDataCls();

    protected abstract ESRequest build();
}
