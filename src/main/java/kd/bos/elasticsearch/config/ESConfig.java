/*
 * A plain holder: hosts, user name and np are fixed by the constructor, while schema and the
 * certificate path and password are set afterwards and stay null until then. The static getters
 * read JVM system properties on every call, so a changed property takes effect at the next call. A
 * missing or non-integer property gives the built-in default.
 */
package kd.bos.elasticsearch.config;

/**
 * Connection settings that a caller hands in. hosts is "host:port,host:port"; a port may be left
 * off and is then 9200. The pool sizes and timeouts are read from system properties.
 */
public class ESConfig {

    private String hosts;

    private String userName;

    /**
     * The password.
     */
    private String np;

    /**
     * http or https. Empty means http.
     */
    private String schema;

    /**
     * ESClientFactoryTest sets this to a pkcs12 keystore file, with certPassword as that
     * keystore's password.
     */
    private String certPath;

    private String certPassword;

    public ESConfig(String hosts, String userName, String np) {
        this.hosts = hosts;
        this.userName = userName;
        this.np = np;
    }

    public String getHosts() {
        return hosts;
    }

    public String getUserName() {
        return userName;
    }

    public String getNp() {
        return np;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public String getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }

    /**
     * The pool defaults are 10 connections per route and 30 in total.
     */
    public static int getMaxPerRouteConn() {
        return Integer.getInteger("elasticsearch.client.maxPerRouteConn", 10);
    }

    public static int getMaxTotalConn() {
        return Integer.getInteger("elasticsearch.client.maxTotalConn", 30);
    }

    /**
     * All three timeouts default to 300000 and differ only in property name. The keys spell
     * TimeOut in mixed case and must be matched exactly.
     */
    public static int getSocketTimeout() {
        return Integer.getInteger("elasticsearch.client.socketTimeOut", 300000);
    }

    public static int getQueryTimeout() {
        return Integer.getInteger("elasticsearch.client.queryTimeOut", 300000);
    }

    public static int getConnectionTimeout() {
        return Integer.getInteger("elasticsearch.client.connectionTimeOut", 300000);
    }
}
