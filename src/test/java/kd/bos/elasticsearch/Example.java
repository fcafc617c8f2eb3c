/*
 * Runs one pass against a live server. It reads the region's config map, gets the region's
 * high-level client and asks it for the major version. That version goes into every
 * NewIndexRequest so the type is sent or dropped to match the server. It then deletes both
 * documents through DeleteAction on the same client's low-level RestClient, counts what a search
 * still finds, and prints the region's index settings.
 */
package kd.bos.elasticsearch;

import java.util.Arrays;
import java.util.Map;

import kd.bos.elasticsearch.api.impl.DeleteAction;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.elasticsearch.request.Settings;
import kd.bos.elasticsearch.request.esinternal.NewIndexRequest;
import kd.bos.elasticsearch.util.ESUtil;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * Does a caller's part against the region "demo", configured on the command line with
 * -Delasticsearch.server.demo=host=localhost:9200.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Map<String, String> config = ElasticSearchFactory.getServerConfig("demo");
        System.out.println("config of region demo: " + config);

        RestHighLevelClient client = ElasticSearchFactory.getEsClient("demo");
        int version = ESUtil.getESMainVersion(client);
        System.out.println("server major version: " + version);

        // ElasticSearchFactoryTest expects index to default to the region name in lower case, here
        // "demo".
        String index = config.get("index");
        for (String id : Arrays.asList("1", "2")) {
            NewIndexRequest request = new NewIndexRequest(index, "_doc", id, version);
            request.source("{\"name\":\"document " + id + "\"}", XContentType.JSON);
            System.out.println("indexed " + id + ": " + client.index(request, RequestOptions.DEFAULT).getResult());
        }

        // Keys are passed as strings here. DeleteActionTest shows DeleteAction also accepts an
        // ESConfig, and integer keys.
        new DeleteAction(client.getLowLevelClient(), index, Arrays.asList("1", "2"), "_doc").execute();
        long left = client.search(new SearchRequest(index), RequestOptions.DEFAULT).getHits().getTotalHits();
        System.out.println("documents left after the delete: " + left);

        Settings settings = ESUtil.getIndexSettings("demo");
        System.out.println("index settings of region demo: shards=" + settings.getNumberOfShards() + ", replicas="
                + settings.getNumberOfReplicas() + ", total fields limit=" + settings.getTotalFieldsLimit());
        client.close();
    }
}
