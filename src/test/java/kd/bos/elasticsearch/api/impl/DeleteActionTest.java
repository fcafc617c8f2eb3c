/*
 * Runs DeleteAction against the shared in-process node through both constructors, one taking an
 * ESConfig and one taking a caller's RestClient. It checks three outcomes: documents are removed,
 * a failed bulk item becomes a BosElasticSearchException carrying the server's error type, and a
 * refused request is retried a set number of times and then reported. Documents are written
 * directly with the low-level client, and each test uses its own index, so the tests do not depend
 * on one another's order.
 */
package kd.bos.elasticsearch.api.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.elasticsearch.LocalElasticsearch;
import kd.bos.elasticsearch.config.ESConfig;
import kd.bos.elasticsearch.exception.BosElasticSearchException;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeleteActionTest {

    private static ESConfig config;

    private static RestClient restClient;

    @BeforeClass
    public static void connect() throws Exception {
        // The first call starts the node, so this must run before any request is made.
        int port = LocalElasticsearch.sharedPort();
        // No user name and no np, and hosts carries no scheme.
        config = new ESConfig("localhost:" + port, null, null);
        restClient = RestClient.builder(new HttpHost("localhost", port)).build();
    }

    @AfterClass
    public static void disconnect() throws Exception {
        restClient.close();
    }

    @Test
    public void deletesDocumentsByPrimaryKey() throws Exception {
        for (String id : Arrays.asList("1", "2", "3")) {
            put("delete_job", id);
        }
        new DeleteAction(config, "delete_job", Arrays.asList("1"), "_doc").execute();
        // The integer key 2 is expected to remove the document stored under id "2".
        new DeleteAction(restClient, "delete_job", Arrays.asList(2), "_doc").execute();
        String count = send("GET", "/delete_job/_count");
        // Three documents go in and two are deleted, so one remains. The trailing comma keeps a
        // count such as 10 from matching.
        assertTrue(count, count.contains("\"count\":1,"));
    }

    @Test
    public void failedItemsAreReported() throws Exception {
        put("delete_closed", "1");
        // With the index closed, the test expects the delete to fail and index_closed_exception to
        // appear in the exception message.
        send("POST", "/delete_closed/_close");
        try {
            new DeleteAction(config, "delete_closed", Arrays.asList("1"), "_doc").execute();
            fail();
        } catch (BosElasticSearchException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("index_closed_exception"));
        }
    }

    @Test
    public void refusedRequestIsRetriedThenReported() {
        // Limits the tries to 2 so the message can be checked. It is cleared in finally so later
        // tests get the default.
        System.setProperty("elasticsearch.retry", "2");
        try {
            // An empty key list gives an empty bulk body, which the server refuses.
            new DeleteAction(config, "delete_refused", Collections.emptyList(), "_doc").execute();
            fail();
        } catch (BosElasticSearchException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Execute error after try 2 times!"));
        } finally {
            System.clearProperty("elasticsearch.retry");
        }
    }

    private static void put(String index, String id) throws Exception {
        Request request = new Request("PUT", "/" + index + "/_doc/" + id);
        // refresh=true makes the document visible to searches and counts as soon as the call
        // returns.
        request.addParameter("refresh", "true");
        request.setJsonEntity("{\"name\":\"document " + id + "\"}");
        restClient.performRequest(request);
    }

    private static String send(String method, String endpoint) throws Exception {
        // RestClient throws ResponseException on an error status, so a failing setup call fails
        // the test.
        return EntityUtils.toString(restClient.performRequest(new Request(method, endpoint)).getEntity());
    }
}
