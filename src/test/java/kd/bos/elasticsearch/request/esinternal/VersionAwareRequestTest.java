/*
 * Exercises the New*Request classes, which take the server's major version and decide from it
 * whether a mapping type is sent. Against the shared node, which is version 6, it runs a full
 * cycle through the region client: create the index, put a mapping, then index, update and delete
 * one document, checking each reply. Without a server it checks validation alone. At version 7 the
 * type reads back as null and requests validate even though a type was given. At version 6 a null
 * or empty type fails validation.
 */
package kd.bos.elasticsearch.request.esinternal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kd.bos.elasticsearch.LocalElasticsearch;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.elasticsearch.util.ESUtil;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.Test;

public class VersionAwareRequestTest {

    @Test
    @SuppressWarnings("deprecation")
    public void writesThroughTheRegionClientOnVersionSix() throws Exception {
        System.setProperty("elasticsearch.server.writes", "host=localhost:" + LocalElasticsearch.sharedPort());
        RestHighLevelClient client = ElasticSearchFactory.getEsClient("writes");
        int version = ESUtil.getESMainVersion(client);
        assertEquals(6, version);
        // The index must exist before its mapping is put.
        client.indices().create(new CreateIndexRequest("writes"), RequestOptions.DEFAULT);

        // This constructor takes the version before the type. The other three take index, type,
        // id, version.
        NewPutMappingRequest mapping = new NewPutMappingRequest("writes", version, "_doc");
        mapping.source("{\"properties\":{\"name\":{\"type\":\"keyword\"}}}", XContentType.JSON);
        assertTrue(client.indices().putMapping(mapping, RequestOptions.DEFAULT).isAcknowledged());

        NewIndexRequest index = new NewIndexRequest("writes", "_doc", "1", version);
        index.source("{\"name\":\"a\"}", XContentType.JSON);
        // The order matters: CREATED, then UPDATED, then DELETED, all on id "1".
        assertEquals(DocWriteResponse.Result.CREATED, client.index(index, RequestOptions.DEFAULT).getResult());

        NewUpdateRequest update = new NewUpdateRequest("writes", "_doc", "1", version);
        update.doc("{\"name\":\"b\"}", XContentType.JSON);
        assertEquals(DocWriteResponse.Result.UPDATED, client.update(update, RequestOptions.DEFAULT).getResult());

        NewDeleteRequest delete = new NewDeleteRequest("writes", "_doc", "1", version);
        assertEquals(DocWriteResponse.Result.DELETED, client.delete(delete, RequestOptions.DEFAULT).getResult());
    }

    @Test
    public void versionSevenDropsTheTypeAndVersionSixRequiresIt() {
        // Every constructor is given type "t" with version 7.
        NewIndexRequest index = new NewIndexRequest("i", "t", "1", 7);
        index.source("{}", XContentType.JSON);
        NewUpdateRequest update = new NewUpdateRequest("i", "t", "1", 7);
        update.doc("{}", XContentType.JSON);
        NewPutMappingRequest mapping = new NewPutMappingRequest("i", 7, "t");
        mapping.source("{}", XContentType.JSON);
        // At version 7, type() is expected to return null and validate() to return null, meaning
        // no errors.
        assertValidWithoutType(index, index.type());
        assertValidWithoutType(update, update.type());
        NewDeleteRequest delete = new NewDeleteRequest("i", "t", "1", 7);
        assertValidWithoutType(delete, delete.type());
        assertValidWithoutType(mapping, mapping.type());

        index = new NewIndexRequest("i", null, "1", 6);
        index.source("{}", XContentType.JSON);
        // An empty type counts as missing, the same as null.
        update = new NewUpdateRequest("i", "", "1", 6);
        update.doc("{}", XContentType.JSON);
        // The two-argument form has no type, so at version 6 it fails with "mapping type is
        // missing".
        mapping = new NewPutMappingRequest("i", 6);
        mapping.source("{}", XContentType.JSON);
        assertEquals("[type is missing]", index.validate().validationErrors().toString());
        assertEquals("[type is missing]", update.validate().validationErrors().toString());
        assertEquals("[type is missing]", new NewDeleteRequest("i", null, "1", 6).validate().validationErrors().toString());
        assertEquals("[mapping type is missing]", mapping.validate().validationErrors().toString());
    }

    private static void assertValidWithoutType(ActionRequest request, String type) {
        assertNull(type);
        assertNull(request.validate());
    }
}
