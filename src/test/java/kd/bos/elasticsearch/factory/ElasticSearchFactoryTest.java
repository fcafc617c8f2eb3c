/*
 * Checks how ElasticSearchFactory reads a region's config from the system property
 * elasticsearch.server.<region>, one key=value per line, and hands out clients. The expected
 * values show trimming, lower-casing, defaults for schema, index, total fields, shards and
 * replicas, and a host built from ip plus httpport. Each test uses its own region name, because
 * properties set here stay for the rest of the JVM and getEsClient keeps one client per region.
 */
package kd.bos.elasticsearch.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Map;

import kd.bos.elasticsearch.LocalElasticsearch;
import kd.bos.elasticsearch.LocalHttps;
import kd.bos.exception.KDException;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.Test;

public class ElasticSearchFactoryTest {

    @Test
    public void readsTheHostFormWithDefaults() {
        // "ES1:9200" is expected as "es1:9200" and " u " as "u". index defaults to the region name
        // lower-cased, so FactoryHost gives factoryhost.
        System.setProperty("elasticsearch.server.FactoryHost", "host=ES1:9200\nusername= u ");
        Map<String, String> config = ElasticSearchFactory.getServerConfig("FactoryHost");
        assertEquals("es1:9200", config.get("host"));
        assertEquals("u", config.get("username"));
        assertEquals("http", config.get("schema"));
        assertEquals("factoryhost", config.get("index"));
        assertEquals("8000", config.get("totalfields"));
        assertEquals("5", config.get("shardsnumber"));
        assertEquals("2", config.get("replicasnumber"));
    }

    @Test
    public void keepsTheGivenPortBesideHttpport() {
        // ip=a with httpport=9200 gives host a:9200. port=9300 is kept under its own key and is
        // not used for host.
        System.setProperty("elasticsearch.server.factoryIp", "ip=a\nhttpport=9200\nport=9300");
        Map<String, String> config = ElasticSearchFactory.getServerConfig("factoryIp");
        assertEquals("a:9200", config.get("host"));
        assertEquals("9200", config.get("httpport"));
        assertEquals("9300", config.get("port"));
    }

    @Test
    public void refusesMissingOrIncompleteConfig() {
        // factoryMissing has no property at all, and factoryNoHost has one without host or ip.
        // Both are expected to throw a KDException whose message starts with the property name.
        System.setProperty("elasticsearch.server.factoryNoHost", "clustername=c");
        for (String region : new String[] {"factoryMissing", "factoryNoHost"}) {
            try {
                ElasticSearchFactory.getServerConfig(region);
                fail(region);
            } catch (KDException expected) {
                assertTrue(expected.getMessage().startsWith("elasticsearch.server." + region));
            }
        }
    }

    @Test
    public void givesOneLiveClientPerRegion() throws Exception {
        System.setProperty("elasticsearch.server.factoryLive", "host=localhost:" + LocalElasticsearch.sharedPort());
        RestHighLevelClient client = ElasticSearchFactory.getEsClient("factoryLive");
        assertTrue(client.ping(RequestOptions.DEFAULT));
        assertSame(client, ElasticSearchFactory.getEsClient("factoryLive"));
    }

    @Test
    public void httpsTrustsOnlyTheGivenCertificateForItsHostName() throws Exception {
        int port = LocalHttps.port();
        // The certificate keys follow on their own lines, keeping the mixed case of certPath and
        // certPassword.
        String cert = "\nschema=https\ncertPath=" + LocalHttps.keyStore() + "\ncertPassword=" + LocalHttps.PASSWORD;
        System.setProperty("elasticsearch.server.httpsNoCert", "host=localhost:" + port + "\nschema=https");
        System.setProperty("elasticsearch.server.httpsOtherName", "host=127.0.0.1:" + port + cert);
        System.setProperty("elasticsearch.server.httpsTrusted", "host=localhost:" + port + cert);
        // Unlike ESClientFactory, getEsClient is expected to succeed here; the failure shows up as
        // an IOException from ping.
        for (String region : new String[] {"httpsNoCert", "httpsOtherName"}) {
            try {
                ElasticSearchFactory.getEsClient(region).ping(RequestOptions.DEFAULT);
                fail(region);
            } catch (IOException expected) {
            }
        }
        assertTrue(ElasticSearchFactory.getEsClient("httpsTrusted").ping(RequestOptions.DEFAULT));
    }

    @Test(expected = KDException.class)
    public void unconfiguredRegionHasNoClient() {
        ElasticSearchFactory.getEsClient("factoryUnconfigured");
    }
}
