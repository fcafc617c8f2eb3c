/*
 * Caches clients in a static ConcurrentHashMap shared by all callers. If the ESRestClient
 * constructor throws, nothing is stored, so a later call with the same config tries again.
 */
package kd.bos.elasticsearch.factory;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.elasticsearch.client.ESRestClient;
import kd.bos.elasticsearch.config.ESConfig;

/**
 * Keeps one ESRestClient per connection config: the same hosts and user name give the same client.
 */
public class ESClientFactory {

    private static ConcurrentHashMap<String, ESRestClient> clientMap = new ConcurrentHashMap<String, ESRestClient>();

    /**
     * Makes the client on first use.
     */
    public static ESRestClient getClient(ESConfig config) {
        return clientMap.computeIfAbsent(getKey(config), key -> new ESRestClient(config));
    }

    /**
     * Forgets the client of this config. A null config, as from a client made from a RestClient,
     * has none.
     */
    public static void clearClient(ESConfig config) {
        if (config != null) {
            clientMap.remove(getKey(config));
        }
    }

    /**
     * For example, hosts "a:9200" with a null user name gives the key "a:9200|null". np, schema
     * and certificate settings are not part of the key.
     */
    private static String getKey(ESConfig config) {
        return config.getHosts() + "|" + config.getUserName();
    }
}
