/*
 * Checks how ESUtil reads an Elasticsearch server configuration from the system property
 * "elasticsearch.server." plus a region name, and how it turns that configuration into HTTP hosts
 * and index settings. Each test sets its property under a region name that no other test uses.
 * System properties are shared by the whole JVM, so values would otherwise leak between tests,
 * whatever order they run in. The expectations fix the defaults ESUtil fills in and the two ways
 * to name a server: a host list, or an ip with a port.
 */
package kd.bos.elasticsearch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import kd.bos.elasticsearch.request.Settings;
import kd.bos.exception.KDException;

import org.apache.http.HttpHost;
import org.junit.Test;

public class ESUtilTest {

    @Test
    public void readsTheHostFormWithDefaults() {
        // This is a one-line host list. The expected values below show the hosts lowercased, each
        // unset key given its default, and the index named after the lowercased region.
        System.setProperty("elasticsearch.server.UtilHost", "host=ES1:9200,es2:9201");
        Map<String, String> config = ESUtil.getServerConfig("UtilHost");
        assertEquals("es1:9200,es2:9201", config.get("host"));
        assertEquals("http", config.get("schema"));
        assertEquals("true", config.get("enable"));
        assertEquals("utilhost", config.get("index"));
        assertEquals("elasticsearch", config.get("clustername"));
        assertEquals("8000", config.get("totalfields"));
        assertEquals("5", config.get("shardsnumber"));
        assertEquals("2", config.get("replicasnumber"));
        assertFalse(config.containsKey("ip"));
        assertNull(config.get("certPath"));
    }

    @Test
    public void readsTheIpFormPreferringHttpport() {
        // Here the config is newline-separated key=value lines. With both httpport and port
        // present, the host is expected to come from ip and httpport, so "A" and 9200 give
        // "a:9200".
        System.setProperty("elasticsearch.server.utilIp", "ip=A\nhttpport=9200\nport=9300\nusername=u\npassword=p");
        Map<String, String> config = ESUtil.getServerConfig("utilIp");
        assertEquals("a:9200", config.get("host"));
        assertEquals("a", config.get("ip"));
        assertEquals("9200", config.get("httpport"));
        assertEquals("9300", config.get("port"));
        assertEquals("u", config.get("username"));
        assertEquals("p", config.get("password"));

        // Without httpport the port is used instead, and no httpport key is expected in the
        // result.
        System.setProperty("elasticsearch.server.utilPort", "ip=a\nport=9300");
        config = ESUtil.getServerConfig("utilPort");
        assertEquals("a:9300", config.get("host"));
        assertEquals("9300", config.get("port"));
        assertFalse(config.containsKey("httpport"));
    }

    @Test
    public void refusesMissingOrIncompleteConfig() {
        System.setProperty("elasticsearch.server.utilNoHost", "clustername=c");
        System.setProperty("elasticsearch.server.utilNoPort", "ip=a");
        // "utilMissing" has no property at all, "utilNoHost" has neither host nor ip, and
        // "utilNoPort" has an ip but no port.
        for (String region : new String[] {"utilMissing", "utilNoHost", "utilNoPort"}) {
            try {
                ESUtil.getServerConfig(region);
                // fail throws AssertionError, which the catch below does not take, so a region
                // that ESUtil accepts fails the test under its own name.
                fail(region);
            } catch (KDException expected) {
                assertTrue(expected.getMessage().startsWith("elasticsearch.server." + region));
            }
        }
    }

    @Test
    public void createsHttpHostsFromTheHostList() {
        Map<String, String> config = new HashMap<>();
        config.put("host", "h1:9200,h2:9201");
        // No schema is set, so both hosts are expected to use "http".
        HttpHost[] hosts = ESUtil.createHosts(config);
        assertEquals(2, hosts.length);
        assertEquals(new HttpHost("h1", 9200, "http"), hosts[0]);
        assertEquals(new HttpHost("h2", 9201, "http"), hosts[1]);
    }

    @Test
    public void indexSettingsTakeTheGivenValuesAndDefaultTheRest() {
        Map<String, String> map = new HashMap<>();
        map.put("number_of_shards", "4");
        map.put("index.mapping.total_fields.limit", "100");
        // A value of only blanks counts as unset, so replicas are expected to fall back to 2.
        map.put("number_of_replicas", " ");
        assertSettings(4, 2, 100, ESUtil.getIndexSettings(map));
        // The cast picks the Map overload over the String one, and a null map is expected to give
        // all defaults.
        assertSettings(5, 2, 8000, ESUtil.getIndexSettings((Map<String, String>) null));

        // In the region form, shardsnumber and replicasnumber feed the same settings.
        System.setProperty("elasticsearch.server.utilSettings", "host=h:9200\nshardsnumber=3\nreplicasnumber=1");
        assertSettings(3, 1, 8000, ESUtil.getIndexSettings("utilSettings"));
    }

    /**
     * A non-numeric value is expected to reach the caller as NumberFormatException, not wrapped in
     * KDException.
     */
    @Test(expected = NumberFormatException.class)
    public void nonNumericIndexSettingIsRefused() {
        System.setProperty("elasticsearch.server.utilBadSettings", "host=h:9200\nreplicasnumber=two");
        ESUtil.getIndexSettings("utilBadSettings");
    }

    private static void assertSettings(int shards, int replicas, int totalFields, Settings settings) {
        assertEquals(shards, settings.getNumberOfShards());
        assertEquals(replicas, settings.getNumberOfReplicas());
        assertEquals(totalFields, settings.getTotalFieldsLimit());
    }
}
