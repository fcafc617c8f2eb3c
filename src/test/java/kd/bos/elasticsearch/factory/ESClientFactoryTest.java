/*
 * Checks ESClientFactory against the shared node and the local https endpoint. Configs with equal
 * hosts share one client until it is closed. A client built from a RestClient closes without a
 * config. Over https a client is made only when the certificate is given and the host name matches
 * it. Every getClient call gets a fresh ESConfig, so sharing comes from the factory key and not
 * from the config object.
 */
package kd.bos.elasticsearch.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import kd.bos.elasticsearch.LocalElasticsearch;
import kd.bos.elasticsearch.LocalHttps;
import kd.bos.elasticsearch.client.ESRestClient;
import kd.bos.elasticsearch.config.ESConfig;
import kd.bos.exception.KDException;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.Test;

public class ESClientFactoryTest {

    @Test
    public void keepsOneClientPerConfigUntilItIsClosed() throws Exception {
        String hosts = "localhost:" + LocalElasticsearch.sharedPort();
        ESRestClient client = ESClientFactory.getClient(new ESConfig(hosts, null, null));
        assertEquals(6, client.getServerVersion());
        assertEquals(200, client.execute(new Request("GET", "/_cluster/health")).getStatusLine().getStatusCode());
        assertSame(client, ESClientFactory.getClient(new ESConfig(hosts, null, null)));

        // The next getClient is expected to build a new client, so closing must drop the cached
        // entry.
        client.close();
        ESRestClient next = ESClientFactory.getClient(new ESConfig(hosts, null, null));
        assertNotSame(client, next);
        next.close();
    }

    @Test
    public void clientMadeFromARestClientClosesWithoutAConfig() throws Exception {
        RestClient restClient = RestClient.builder(new HttpHost("localhost", LocalElasticsearch.sharedPort())).build();
        new ESRestClient(restClient).close();
    }

    @Test
    public void httpsTrustsOnlyTheGivenCertificateForItsHostName() throws Exception {
        int port = LocalHttps.port();
        for (String hosts : new String[] {"localhost:" + port, "127.0.0.1:" + port}) {
            try {
                ESClientFactory.getClient(https(hosts, hosts.startsWith("127")));
                fail(hosts);
            } catch (KDException expected) {
            }
        }
        // This uses the same hosts as the first failed attempt and succeeds, because a failed
        // construction left nothing in the cache.
        ESRestClient client = ESClientFactory.getClient(https("localhost:" + port, true));
        assertEquals(6, client.getServerVersion());
        client.close();
    }

    private static ESConfig https(String hosts, boolean withCert) {
        ESConfig config = new ESConfig(hosts, null, null);
        config.setSchema("https");
        if (withCert) {
            config.setCertPath(LocalHttps.keyStore());
            config.setCertPassword(LocalHttps.PASSWORD);
        }
        return config;
    }
}
