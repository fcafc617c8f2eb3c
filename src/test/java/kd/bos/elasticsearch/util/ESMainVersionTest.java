package kd.bos.elasticsearch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import kd.bos.elasticsearch.LocalElasticsearch;
import kd.bos.elasticsearch.config.ESConfig;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.exception.KDException;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.Test;

public class ESMainVersionTest {

    @Test
    public void findsAndCachesTheMajorVersionInEachForm() throws Exception {
        int port = LocalElasticsearch.sharedPort();
        System.setProperty("elasticsearch.server.version", "host=127.0.0.1:" + port);
        RestHighLevelClient client = ElasticSearchFactory.getEsClient("version");
        assertEquals(6, (int) ESUtil.getESMainVersion(client));
        assertEquals(Integer.valueOf(6), ESUtil.getESMainVersionFromCache("127.0.0.1", port));

        try (RestClient restClient = RestClient.builder(new HttpHost("localhost", port)).build()) {
            assertNull(ESUtil.getESMainVersionFromCache("localhost", port));
            assertEquals(6, (int) ESUtil.getESMainVersion(restClient));
            assertEquals(Integer.valueOf(6), ESUtil.getESMainVersionFromCache("localhost", port));
        }
        assertEquals(6, (int) ESUtil.getESMainVersion(new ESConfig("localhost:" + port, null, null)));
    }

    @Test
    public void eachFormFallsBackToSixAfterThreeFailures() throws Exception {
        // The port has been released again, so nothing should be listening on it.
        int closedPort = LocalElasticsearch.freePort();
        System.setProperty("elasticsearch.server.versionClosed", "host=localhost:" + closedPort);
        RestHighLevelClient client = ElasticSearchFactory.getEsClient("versionClosed");
        int lowLevelPort = LocalElasticsearch.freePort();
        try (RestClient restClient = RestClient.builder(new HttpHost("localhost", lowLevelPort)).build()) {
            // Each round calls both forms once, so after three rounds each form has failed three
            // times.
            for (int i = 0; i < 3; i++) {
                try {
                    ESUtil.getESMainVersion(client);
                    fail("high-level call " + (i + 1));
                } catch (KDException expected) {
                }
                try {
                    ESUtil.getESMainVersion(restClient);
                    fail("low-level call " + (i + 1));
                } catch (KDException expected) {
                }
            }
            assertEquals(6, (int) ESUtil.getESMainVersion(client));
            // The fallback 6 is cached as well, under the configured host and port.
            assertEquals(Integer.valueOf(6), ESUtil.getESMainVersionFromCache("localhost", closedPort));
            assertEquals(6, (int) ESUtil.getESMainVersion(restClient));
            assertEquals(Integer.valueOf(6), ESUtil.getESMainVersionFromCache("localhost", lowLevelPort));
        }
    }
}
