/*
 * Wraps the outcome of one call to an Elasticsearch server: a success flag, a message, any
 * exception, the HTTP status line, the responding host and the parsed body. The constructor turns
 * the raw body text into the caller's response-data class with fastjson, and toString() renders
 * the same state as a JSON-like string.
 */
package kd.bos.elasticsearch.response;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.StatusLine;

/**
 * 表示执行完后ES Server的返回信息的封装
 */
public class ESResponse {
    
    /**
     * 表示执行结果是否成功
     */
    private boolean ok;
    
    private String msg;
    
    private Throwable error;
    
    /**
     * 请求的返回结果数据，如果ES端没返回结果，则为null
     */
    private ESResponseData data;
    
    /**
     * 警告列表，可能为null
     */
    private List<String> warns;
    
    /**
     * ES服务器中执行方法的返回值，可以据此判断返回的状态
     */
    private StatusLine statusLine;
    
    private HttpHost host;

    /**
     * cls must be an ESResponseData subtype, or the cast in parseData throws ClassCastException;
     * passing Void.class, or a null or empty body, leaves data null.
     */
    public ESResponse(boolean ok, String msg, Throwable error, String data, List<String> warns, StatusLine statusLine, HttpHost host, Class cls) {
        this.ok = ok;
        this.msg = msg;
        this.error = error;
        if (!Void.class.equals(cls) && data != null && data.length() != 0) {
            this.data = parseData(data, cls);
        }
        this.warns = warns;
        this.statusLine = statusLine;
        this.host = host;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }

    public Throwable getError() {
        return error;
    }

    public ESResponseData getData() {
        return data;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public HttpHost getHost() {
        return host;
    }

    private ESResponseData parseData(String data, Class cls) {
        return (ESResponseData) JSONObject.parseObject(data, cls);
    }

    /**
     * 输出该Response的完整描述，包括data和warns，不包括error。
     */
    @Override
    public String toString() {
        try {
            StringBuilder builder = new StringBuilder("{");
            // msg is appended without quotes and only the status code is kept, so output looks
            // like {"ok":true,"msg":success,"statusLine":200,...} and is not strict JSON.
            builder.append("\"ok\":").append(ok).append(",\"msg\":").append(msg).append(",\"statusLine\":")
                    .append(statusLine == null ? "" : statusLine.getStatusCode()).append(",\"warns\":")
                    .append(warns).append(",\"data\":").append(data == null ? "" : JSONObject.toJSONString(data));
            builder.append("}");
            return builder.toString();
        } catch (Exception e) {
        }
        // Any failure while serializing data yields this empty string instead of an exception.
        return "";
    }
    
    
}
