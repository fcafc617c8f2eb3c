/*
 * Wraps an Elasticsearch low-level RestClient, either built from an ESConfig or supplied
 * ready-made, and caches the server's main version read once at construction. Building from config
 * parses a comma-separated host list, optionally loads a PKCS12 trust store for https, and either
 * sets basic credentials or disables auth caching. It also applies connection-pool and timeout
 * settings from ESConfig. execute forwards requests unchanged, and close shuts the RestClient and
 * calls ESClientFactory.clearClient with this config.
 */
package kd.bos.elasticsearch.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import kd.bos.elasticsearch.config.ESConfig;
import kd.bos.elasticsearch.factory.ESClientFactory;
import kd.bos.elasticsearch.util.ESUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.NodeSelector;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ESRestClient implements AutoCloseable {

    private RestClient client;
    private int serverVersion;
    protected static final Log logger = LogFactory.getLog("ESRestClient");
    /**
     * Null when the RestClient was supplied directly, so close then passes null to
     * ESClientFactory.clearClient.
     */
    private ESConfig config;


    public ESRestClient(ESConfig config) {
        this.config = config;
        init(config);
    }

    public ESRestClient(RestClient client) {
        this.client = client;
        this.serverVersion = ESUtil.getESMainVersion(client);
    }

    public Response execute(Request request) throws IOException {
        return client.performRequest(request);
    }


    public int getServerVersion() {
        return serverVersion;
    }


    @Override
    public void close() throws Exception {
        if (client != null) {
            client.close();
        }
        ESClientFactory.clearClient(config);
    }


    private void init(ESConfig config) {
        final String name = config.getUserName();
        final String np = config.getNp();
        // An empty or null schema falls back to http; only the exact value https enables the TLS
        // setup below.
        String schema = StringUtils.isEmpty(config.getSchema()) ? "http" : config.getSchema();
        String certPath = config.getCertPath();
        String certPassword = config.getCertPassword();

        String[] hosts = config.getHosts().split(",");
        HttpHost[] httpHosts = new HttpHost[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            int portIdx = hosts[i].lastIndexOf(":");
            int port = 9200;
            String ip = hosts[i];
            if (portIdx > 0) {
                try {
                    port = Integer.parseInt(hosts[i].substring(portIdx + 1));
                } catch (NumberFormatException e) {
                    logger.error("ESRestClient monitor.es.url parse exception ,check it ", e);
                    throw e;
                }
                ip = hosts[i].substring(0, portIdx);
            }
            httpHosts[i] = new HttpHost(ip, port, schema);
        }
        RestClientBuilder builder = RestClient.builder(httpHosts);
        InputStream inputStream = null;
        SSLContext sslContext;
        try {
            if("https".equals(schema)){
                // Without a certificate path the JVM default SSLContext is used. With one, the
                // file is read as a PKCS12 trust store whose password is first passed through
                // Encrypters.decode.
                if(StringUtils.isEmpty(certPath)){
                    sslContext = SSLContext.getDefault();
                } else {
                    Path trustStorePath = Paths.get(certPath);
                    KeyStore trustStore = KeyStore.getInstance("pkcs12");
                    certPassword = Encrypters.decode(certPassword);
                    inputStream = Files.newInputStream(trustStorePath);
                    trustStore.load(inputStream, certPassword.toCharArray());
                    SSLContextBuilder sslContextBuilder= SSLContexts.custom().loadTrustMaterial(trustStore, null);
                    sslContext = sslContextBuilder.build();
                }

            } else {
                sslContext = null;
            }
        } catch (Exception e) {
            // Any failure in the TLS setup leaves sslContext null rather than failing
            // construction, and the stream is closed in finally either way.
            sslContext = null;
        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        // The lambdas below need an effectively final copy of the context.
        final SSLContext fSSLcontext = sslContext;
        // A non-null user name, even an empty one, turns on basic credentials with np for any host
        // and sets the per-route and total connection limits. Without a name, auth caching is only
        // disabled and the pool limits are not set here.
        if (name != null) {
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(name, np));
            builder.setHttpClientConfigCallback(httpClientBuilder -> {
                httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                httpClientBuilder.setMaxConnPerRoute(ESConfig.getMaxPerRouteConn());
                httpClientBuilder.setMaxConnTotal(ESConfig.getMaxTotalConn());
                httpClientBuilder.setSSLContext(fSSLcontext);
                httpClientBuilder.setSSLHostnameVerifier(new DefaultHostnameVerifier());
                return httpClientBuilder;
            });
        } else {
            builder.setHttpClientConfigCallback(httpClientBuilder ->{
                httpClientBuilder.disableAuthCaching();
                httpClientBuilder.setSSLContext(fSSLcontext);
                httpClientBuilder.setSSLHostnameVerifier(new DefaultHostnameVerifier());
                return httpClientBuilder;
            });
        }

        // Requests skip nodes that hold only the master role.
        builder.setNodeSelector(NodeSelector.SKIP_DEDICATED_MASTERS);

        // Connect, socket and connection-request timeouts are taken from ESConfig static getters.
        builder.setRequestConfigCallback(rcc -> {
            rcc.setConnectTimeout(ESConfig.getSocketTimeout());
            rcc.setSocketTimeout(ESConfig.getQueryTimeout());
            rcc.setConnectionRequestTimeout(ESConfig.getConnectionTimeout());
            return rcc;
        });
        this.client = builder.build();
        // Read once here and cached for getServerVersion.
        this.serverVersion = ESUtil.getESMainVersion(client);
    }
}
