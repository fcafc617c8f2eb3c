/*
 * Reads a region's server settings from a system property, turns them into HTTP hosts and index
 * settings, and finds the major version of the Elasticsearch cluster a client talks to. The two
 * client-based version lookups share static maps keyed by "host:port": versionMap caches the major
 * version for every node of a client, and errorTimes counts failed lookups against a client's
 * first node. They check the cache first, then ask the server, and after repeated failures fall
 * back to version 6 instead of throwing. The private execute() performs a raw request and wraps
 * every outcome, HTTP errors included, in an ESResponse.
 */
package kd.bos.elasticsearch.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.elasticsearch.client.ESRestClient;
import kd.bos.elasticsearch.common.ESKeyMapJavaFieldEnum;
import kd.bos.elasticsearch.config.ESConfig;
import kd.bos.elasticsearch.request.ESRequest;
import kd.bos.elasticsearch.request.Settings;
import kd.bos.elasticsearch.response.ESInfoResponse;
import kd.bos.elasticsearch.response.ESResponse;
import kd.bos.elasticsearch.response.ESVersion;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class ESUtil {

    /**
     * Major version per "host:port"; entries are only added or overwritten, never removed, so a
     * cached value, including the fallback 6, holds for the life of the process.
     */
    private static Map<String, Integer> versionMap = new ConcurrentHashMap<String, Integer>();

    /**
     * Failed version lookups per first node of a client; counts are never reset, so earlier
     * failures keep counting after a later success.
     */
    private final static Map<String, AtomicInteger> errorTimes = new ConcurrentHashMap<>();
    
    private static Log logger = LogFactory.getLog(ESUtil.class);
    
    /**
     * The property value is read as properties text, one key=value per line. Example: ip=Node1,
     * httpport=9200 and port=9300 give ip "node1", httpport "9200", port "9300" and host
     * "Node1:9200", lowercased to "node1:9200". A host entry, when present, skips the ip and port
     * handling entirely.
     */
    public static Map<String, String> getServerConfig(String region) {
        String key = "elasticsearch.server." + region;
        String value = System.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            throw new KDException(BosErrorCode.bosElasticSearch, key + " the fulltext service is not configured.");
        }

        Map<String, String> result = new HashMap<>();
        Properties prop = new Properties();
        StringReader reader = new StringReader(value);// reader可以用inputstream改造
        try {
            prop.load(reader);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.bosElasticSearch, key + " configuration resolution error.", e);
        }
        
        String host = prop.getProperty("host");
        if (StringUtils.isEmpty(host)) {
            String ipStr = prop.getProperty("ip");
            if (StringUtils.isEmpty(ipStr)) {
                throw new KDException(BosErrorCode.bosElasticSearch, key + " configuration error: ip or host can't be all empty.");
            }
            result.put("ip", ipStr.trim().toLowerCase());
            
            // Without httpport the port value serves as the HTTP port and is stored under "port";
            // with httpport, port is optional and stored separately.
            String httpPortStr = prop.getProperty("httpport");
            if (StringUtils.isEmpty(httpPortStr)) {
                httpPortStr = prop.getProperty("port");
                if (StringUtils.isEmpty(httpPortStr)) {
                    throw new KDException(BosErrorCode.bosElasticSearch, key + " configuration error: port or httpport can't be all empty.");
                }
                result.put("port", httpPortStr.trim());
            } else {
                result.put("httpport", httpPortStr.trim());
            }
            String serverPort = prop.getProperty("port");
            if (StringUtils.isNotEmpty(serverPort)) {
                result.put("port", serverPort.trim());
            }
            host = ipStr + ":" + httpPortStr;
        }
        
        result.put("host", host.trim().toLowerCase());
        
        String username = prop.getProperty("username");
        if (username != null) {
            result.put("username", username);
        }
        // The stored password is decoded with Encrypters before it enters the map; username is
        // kept as written.
        String password = prop.getProperty("password");
        if (password != null) {
            password = Encrypters.decode(password);
            result.put("password", password);
        }
        
        // Defaults: schema http, enable true, index equal to the region, cluster name
        // elasticsearch, 8000 total fields, 5 shards and 2 replicas; certPath and certPassword may
        // be null.
        result.put("schema", prop.getProperty("schema", "http"));
        result.put("certPath", prop.getProperty("certPath"));
        result.put("certPassword", prop.getProperty("certPassword"));
        
        String enableStr = prop.getProperty("enable", "true");
        result.put("enable", enableStr.trim().toLowerCase());
        String indexStr = prop.getProperty("index", region);
        result.put("index", indexStr.trim().toLowerCase());
        
        String clusterNameStr = prop.getProperty("clustername", "elasticsearch");
        result.put("clustername", clusterNameStr);
        // 字段个数上限默认设置为8000
        String totalFieldsStr = prop.getProperty("totalfields", String.valueOf(8000));
        result.put("totalfields", totalFieldsStr);
        String shardsNumberStr = prop.getProperty("shardsnumber", String.valueOf(5));
        result.put("shardsnumber", shardsNumberStr);
        String replicasNumberStr = prop.getProperty("replicasnumber", String.valueOf(2));
        result.put("replicasnumber", replicasNumberStr);
        return result;
    }
    
    /**
     * host must be a comma list of name:port pairs. Example: "a:9200,b:9201" gives two hosts on
     * ports 9200 and 9201. Every host uses the http scheme whatever the schema entry says; a pair
     * without a colon throws ArrayIndexOutOfBoundsException and a non-numeric port throws
     * NumberFormatException.
     */
    public static HttpHost[] createHosts(Map<String, String> configMap) {
        String host = configMap.get("host");
        List<HttpHost> hosts = new ArrayList<>(3);
        String[] hostArr = host.split(",");
        for (String s : hostArr) {
            String[] ipAndPort = s.split(":");
            hosts.add(new HttpHost(ipAndPort[0], Integer.parseInt(ipAndPort[1]), "http"));
        }
        return hosts.toArray(new HttpHost[hosts.size()]);
    }

    /**
     * Copies only entries whose value is not blank into a fresh Settings; a null or empty map
     * returns it untouched, and a non-numeric value throws NumberFormatException.
     */
    public static Settings getIndexSettings(Map<String, String> configMap) {
        Settings settings = Settings.build();
        if (configMap != null && configMap.size() > 0) {
            String numberOfReplicas = configMap.get(ESKeyMapJavaFieldEnum.SETTINGS_NUMBER_OF_REPLICAS.getEsKey());
            if (numberOfReplicas != null && numberOfReplicas.trim().length() > 0) {
                settings.numberOfReplicas(Integer.parseInt(numberOfReplicas));
            }

            String numberOfShards = configMap.get(ESKeyMapJavaFieldEnum.SETTINGS_NUMBER_OF_SHARDS.getEsKey());
            if (numberOfShards != null && numberOfShards.trim().length() > 0) {
                settings.numberOfShards(Integer.parseInt(numberOfShards));
            }

            String totalFieldsLimit = configMap.get(ESKeyMapJavaFieldEnum.SETTINGS_TOTAL_FIELDS_LIMIT.getEsKey());
            if (totalFieldsLimit != null && totalFieldsLimit.trim().length() > 0) {
                settings.totalFieldsLimit(Integer.parseInt(totalFieldsLimit));
            }
        }
        return settings;
    }

    /**
     * Renames the config keys shardsnumber, replicasnumber and totalfields to their Elasticsearch
     * setting keys; through getServerConfig's defaults, a region without these entries gets 5
     * shards, 2 replicas and an 8000 field limit.
     */
    public static Settings getIndexSettings(String region) {
        Map<String, String> configMap = ESUtil.getServerConfig(region);
        Map<String, String> settingsMap = new HashMap<>();
        settingsMap.put(ESKeyMapJavaFieldEnum.SETTINGS_NUMBER_OF_SHARDS.getEsKey(), configMap.get("shardsnumber"));
        settingsMap.put(ESKeyMapJavaFieldEnum.SETTINGS_NUMBER_OF_REPLICAS.getEsKey(), configMap.get("replicasnumber"));
        settingsMap.put(ESKeyMapJavaFieldEnum.SETTINGS_TOTAL_FIELDS_LIMIT.getEsKey(), configMap.get("totalfields"));
        return getIndexSettings(settingsMap);
    }

    /**
     * Any node of the client with a cached version answers at once; otherwise the info API gives
     * the major version, which is then cached for all the client's nodes.
     */
    public static Integer getESMainVersion(RestHighLevelClient esClient) {
        List<String> ipPorts = getIpPort(esClient);
        Integer version = getVersion(ipPorts);
        if (version == null) {
            try {
                MainResponse info = esClient.info(RequestOptions.DEFAULT);
                version = (int) info.getVersion().major;
                cacheVersion(ipPorts, version);
                return version;
            } catch (Exception e) {
                // Failures are counted against the first node only. Trace: calls 1 to 3 store 1, 2
                // and 3 and throw; call 4 finds 3, caches 6 for that node and returns 6, after
                // which later calls hit the cache. An empty node list throws here instead.
                String ipPort = ipPorts.get(0);
                AtomicInteger atomicInteger = errorTimes.get(ipPort);
                if (atomicInteger == null) {
                    errorTimes.put(ipPort, new AtomicInteger(1));
                } else if (atomicInteger.get() >= 3) {
                    versionMap.put(ipPort, 6);
                    return 6;
                } else {
                    atomicInteger.incrementAndGet();
                }
                logger.error("init version error", e);
                throw new KDException(BosErrorCode.systemError, e.getMessage());
            }

        } else {
            if (version == null) {
                return 6;
            } else {
                return version;
            }
        }
    }

    /**
     * Same cache and failure counting as the high-level overload, but the version comes from a GET
     * on "/" whose body is parsed into ESInfoResponse.
     */
    public static Integer getESMainVersion(RestClient client) {
        List<String> ipPorts = getIpPort(client);
        Integer version = getVersion(ipPorts);
        if (version == null) {
            try {
                ESResponse esResponse = execute(client, new Request(ESRequest.RequestType.GET.name(), "/"), ESInfoResponse.class);
                // When a successful response has no version number, nothing is cached and 6 is
                // returned without counting an error. A version in an error body is still used.
                if (esResponse != null && esResponse.getData() != null) {
                    ESVersion esVersion = ((ESInfoResponse) esResponse.getData()).getVersion();
                    if (esVersion != null && esVersion.getNumber() != null) {
                        String number = esVersion.getNumber();
                        // Takes the text before the first dot: "7.10.2" gives 7. A number with no
                        // dot makes substring throw, which is handled as a failed lookup.
                        int index = number.trim().indexOf(".");
                        String versionStr = number.substring(0, index);
                        version = Integer.parseInt(versionStr);
                        cacheVersion(ipPorts, version);
                        return version;
                    }
                }
                // A failed response without a usable version is turned into an IOException so it
                // goes through the same failure counting.
                if (!esResponse.isOk()) {
                    throw new IOException(esResponse.getMsg(), esResponse.getError());
                }
            } catch (Exception e) {
                String ipPort = ipPorts.get(0);
                AtomicInteger atomicInteger = errorTimes.get(ipPort);
                if (atomicInteger == null) {
                    errorTimes.put(ipPort, new AtomicInteger(1));
                } else if (atomicInteger.get() >= 3) {
                    versionMap.put(ipPort, 6);
                    return 6;
                } else {
                    atomicInteger.incrementAndGet();
                }
                logger.error("init version error", e);
                throw new KDException(BosErrorCode.systemError, e.getMessage());
            }
        }
        if (version == null) {
            return 6;
        }
        return version;
    }

    /**
     * 通过临时创建的ESRestClient获取服务端主版本号
     */
    public static Integer getESMainVersion(ESConfig esConfig) {
        // Closing happens in finally so the temporary client is released whether getServerVersion
        // returns or throws; a close failure is only logged, so it cannot replace the result or
        // the original exception.
        ESRestClient client = null;
        try {
            client = new ESRestClient(esConfig);
            return client.getServerVersion();
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.error("close es client error", e);
                }
            }
        }
    }

    /**
     * The key is the trimmed ip, a colon and the port, the same form as the hostName:port keys
     * built from client nodes; returns null when nothing is cached.
     */
    public static Integer getESMainVersionFromCache(String ip, int port) {
        return versionMap.get(ip.trim() + ":" + port);
    }

    /**
     * Checks nodes in list order and returns the first cached version, so nodes of one client
     * answer for each other.
     */
    private static Integer getVersion(List<String> ipPorts) {
        for (String ipPort : ipPorts) {
            Integer version = versionMap.get(ipPort);
            if (version != null) {
                return version;
            }
        }
        return null;
    }

    private static List<String> getIpPort(RestHighLevelClient esClient) {
        return getIpPort(esClient.getLowLevelClient().getNodes());
    }

    private static List<String> getIpPort(RestClient client) {
        return getIpPort(client.getNodes());
    }

    /**
     * Keeps node order, so the first configured node is the one whose failures are counted.
     */
    private static List<String> getIpPort(List<Node> nodes) {
        List<String> ipPorts = new ArrayList<>(2);
        for (Node node : nodes) {
            HttpHost host = node.getHost();
            String hostName = host.getHostName();
            int port = host.getPort();
            ipPorts.add(hostName + ":" + port);
        }
        return ipPorts;
    }

    /**
     * putIfAbsent keeps any version already cached for a node, including the fallback 6 stored
     * after failed lookups.
     */
    private static void cacheVersion(List<String> ipPorts, int version) {
        for (String ipPort : ipPorts) {
            versionMap.putIfAbsent(ipPort, version);
        }
    }

    /**
     * Wraps every outcome in an ESResponse whose body is parsed into responseDataCls: status 200
     * is a success, any other status returned without an exception is a failure with its code in
     * msg.
     */
    private static ESResponse execute(RestClient client, Request request, Class responseDataCls) {
        try {
            Response esResponse = client.performRequest(request);
            String rspString = null;
            HttpEntity httpEntity = esResponse.getEntity();
            if (httpEntity != null) {
                rspString = EntityUtils.toString(httpEntity);
            }
            if (esResponse.getStatusLine().getStatusCode() == 200) {
                return new ESResponse(true, "success", null, rspString, null, esResponse.getStatusLine(), esResponse.getHost(), responseDataCls);
            }
            return new ESResponse(false, "fail,status code: " + esResponse.getStatusLine().getStatusCode(), null,
                    rspString, null, esResponse.getStatusLine(), esResponse.getHost(), responseDataCls);
        } catch (IOException | IllegalStateException e) {
            logger.error("execute es request error", e);
            // RestClient reports error statuses as ResponseException, whose response still holds a
            // body; parsing it lets callers read data, such as a version, from error replies. If
            // the body cannot be read, data stays null, and the host is not recorded here.
            if (e instanceof ResponseException) {
                Response response = ((ResponseException) e).getResponse();
                String respString = null;
                try {
                    respString = EntityUtils.toString(response.getEntity());
                } catch (IOException e1) {
                }
                return new ESResponse(false, e.getMessage(), e, respString, null, response.getStatusLine(), null, responseDataCls);
            }
            // Other I/O or state errors have no response, so status line, host and data are all
            // null.
            return new ESResponse(false, e.getMessage(), e, null, null, null, null, responseDataCls);
        }
    }
}
