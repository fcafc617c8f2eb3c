/*
 * Builds and caches Elasticsearch high-level REST clients, one per region, from connection
 * settings held in a JVM system property. getEsClient returns the cached client after a ping, or
 * builds one through getRestHighLevelClient, which parses the settings with getServerConfig and
 * passes hosts, credentials and SSL options to createRestHighLevelClient. When a ping fails,
 * retryCreateClient closes the client, drops it from the shared map and builds a new one. Timeouts
 * and keep-alive come from further system properties, read each time a client is built.
 */
package kd.bos.elasticsearch.factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.SSLContext;

import kd.bos.elasticsearch.client.BosRestHighLevelClient;
import kd.bos.elasticsearch.exception.BosElasticSearchException;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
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
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public class ElasticSearchFactory {

	//按region缓存的客户端，懒加载
	private static ConcurrentHashMap<String, RestHighLevelClient> highLevelMap = new ConcurrentHashMap<String, RestHighLevelClient>();
	private static Log logger = LogFactory.getLog(ElasticSearchFactory.class);

	/**
	 * 获取一个按region分组的客户端，不可用时最多重建3次
	 * @param region region
	 */
	public static RestHighLevelClient getEsClient(String region) {
		RestHighLevelClient restHighLevelClient = highLevelMap.get(region);
		if (restHighLevelClient != null) {
			// Up to three rounds: a ping returning true ends the call, while a false ping or a
			// thrown exception replaces the client with a freshly built one. After three failing
			// pings the client has been rebuilt three times and is checked once more below.
			for (int i = 0; i < 3; i++) {
				try {
					boolean isAvailable = restHighLevelClient.ping(RequestOptions.DEFAULT);
					if (isAvailable) {
						return restHighLevelClient;
					}

					restHighLevelClient = retryCreateClient(region, restHighLevelClient);
				} catch (Exception e) {
					logger.error("get esClient error", e);
					restHighLevelClient = retryCreateClient(region, restHighLevelClient);
				}
			}

			try {
				// A false result throws inside this try, so the catch below logs it and wraps it
				// in a second exception with the same message.
				boolean isAvailable = restHighLevelClient.ping(RequestOptions.DEFAULT);
				if (!isAvailable) {
					throw new BosElasticSearchException("Get esClient erro after try 3 times!");
				}
				return restHighLevelClient;
			} catch (Exception e) {
				logger.error("get esClient error", e);
				throw new BosElasticSearchException("Get esClient erro after try 3 times!", e);
			}

		}
		// With no cached client, computeIfAbsent builds at most one per region even when several
		// threads arrive together, and a configuration error reaches the caller without anything
		// being cached.
		return highLevelMap.computeIfAbsent(region, key -> getRestHighLevelClient(region));
	}

	/**
	 * 根据系统配置中的ES服务器配置创建客户端
	 *
	 * @param region region
	 */
	private static RestHighLevelClient getRestHighLevelClient(String region) {

		Map<String, String> configMap = getServerConfig(region);

		String userName = configMap.get("username");
		String pwd = configMap.get("password");
		String host = configMap.get("host");
		String schema = configMap.get("schema");
		String certPath = configMap.get("certPath");
		String certPassword = configMap.get("certPassword");

		// build client 
		List<HttpHost> hosts = new ArrayList<HttpHost>(3);

		// The host value is a comma-separated list of name:port pairs; for example
		// "es1:9200,es2:9200" yields two HttpHost entries with the configured schema. An entry
		// without a colon or with a non-numeric port throws.
		String[] hostArr = host.split(",");

		for (String s : hostArr) {
			String[] ipAndPortStr = s.split(":");
			hosts.add(new HttpHost(ipAndPortStr[0], Integer.parseInt(ipAndPortStr[1]), schema));
		}
		return createRestHighLevelClient(hosts.toArray(new HttpHost[hosts.size()]), userName, pwd, schema, certPath,
				certPassword);
	}

	private static RestHighLevelClient createRestHighLevelClient(HttpHost[] httpHosts, String userName, String password,
			String schema, String certPath, String certPassword) {
		InputStream inputStream = null;
		SSLContext sslContext; //默认是不用ssl的
		try {
			// Only the exact lowercase value "https" turns on SSL; any other schema leaves the
			// context null.
			if ("https".equals(schema)) {
				//是否要加载认证，如果认证证书为空，就用JVM默认的信任库
				if (StringUtils.isEmpty(certPath)) {
					sslContext = SSLContext.getDefault();
				} else {
					//读取本地自定义的ca证书
					Path trustStorePath = Paths.get(certPath);
					// The trust store is a PKCS12 file whose password is kept encoded in the
					// settings and decoded before loading; the null trust strategy adds no extra
					// trust beyond the store.
					KeyStore trustStore = KeyStore.getInstance("pkcs12");
					certPassword = Encrypters.decode(certPassword);
					inputStream = Files.newInputStream(trustStorePath);
					trustStore.load(inputStream, certPassword.toCharArray());
					SSLContextBuilder sslContextBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, null);
					sslContext = sslContextBuilder.build();
				}
			} else {
				sslContext = null;
			}

		} catch (Exception e) {
			// Any failure while loading the trust store leaves the context null and the client is
			// still built.
			sslContext = null;
		} finally {
			// Closed in finally so the file handle is released whether or not loading succeeded.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignore) {
				}
			}

		}

		// Effectively final copies, because the builder callbacks below capture them.
		final SSLContext fSSLcontext = sslContext;
		final int keepAliveDuration = getEsKeepAliveDuration();

		//用户名不为null，密码不null才用认证
		if (userName != null && password != null) {
			password = Encrypters.decode(password);
			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));

			//禁止认证缓存
			RestClientBuilder restClientBuilder = RestClient.builder(httpHosts)
					.setMaxRetryTimeoutMillis(getEsMaxRetryTimeOut())
					.setHttpClientConfigCallback(httpClientBuilder -> {
						httpClientBuilder.disableAuthCaching();

						httpClientBuilder.setSSLContext(fSSLcontext);
						// The default of -1 keeps the HTTP client's own keep-alive handling; a
						// positive value such as 30 keeps every connection alive for 30000 ms.
						if (keepAliveDuration > 0) {
							httpClientBuilder.setKeepAliveStrategy(
									(httpResponse, httpContext) -> TimeUnit.SECONDS.toMillis(keepAliveDuration));
						}

						//校验主机名
						httpClientBuilder.setSSLHostnameVerifier(new DefaultHostnameVerifier());
						return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
					}).setRequestConfigCallback(
							requestConfigBuilder -> requestConfigBuilder.setConnectTimeout(getEsConnectTimeOut())
									.setSocketTimeout(getEsSocketTimeOut()));

			RestClient restClient = restClientBuilder.build();

			// The close callback closes the low-level RestClient when the high-level client is
			// closed.
			return new BosRestHighLevelClient(restClient, client -> client.close(),
					Collections.emptyList());
		}
		//禁止认证缓存
		RestClientBuilder restClientBuilder = RestClient.builder(httpHosts)
				.setMaxRetryTimeoutMillis(getEsMaxRetryTimeOut())
				.setHttpClientConfigCallback(httpClientBuilder -> {
					httpClientBuilder.disableAuthCaching();
					//配置ssl

					httpClientBuilder.setSSLContext(fSSLcontext);
					if (keepAliveDuration > 0) {
						httpClientBuilder.setKeepAliveStrategy(
								(httpResponse, httpContext) -> TimeUnit.SECONDS.toMillis(keepAliveDuration));
					}

					//校验主机名
					httpClientBuilder.setSSLHostnameVerifier(new DefaultHostnameVerifier());
					return httpClientBuilder;
				}).setRequestConfigCallback(
						requestConfigBuilder -> requestConfigBuilder.setConnectTimeout(getEsConnectTimeOut())
								.setSocketTimeout(getEsSocketTimeOut()));

		RestClient restClient = restClientBuilder.build();

		return new BosRestHighLevelClient(restClient, client -> client.close(), Collections.emptyList());

	}

	private static int getEsKeepAliveDuration() {
		// Integer.getInteger returns the default when the property is missing or not a valid
		// integer.
		return Integer.getInteger("elasticsearch.server.keepAliveDuration", -1);
	}

	private static int getEsConnectTimeOut() {
		// Connect, socket and retry timeouts are in milliseconds, each defaulting to 300000, that
		// is five minutes.
		return Integer.getInteger("elasticsearch.server.connectTimeOut", 300000);
	}

	private static int getEsSocketTimeOut() {
		return Integer.getInteger("elasticsearch.server.socketTimeOut", 300000);
	}

	private static int getEsMaxRetryTimeOut() {
		return Integer.getInteger("elasticsearch.server.maxRetryTimeOut", 300000);
	}

	/**
	 * 获取ES的配置
	 * 
	 * @param region region
	 */
	public static Map<String, String> getServerConfig(String region) {
		// One system property per region holds properties text, for example a line "host=es1:9200"
		// plus optional username, password, schema and so on; a missing or empty value throws
		// KDException.
		String key = "elasticsearch.server." + region;
		String value = System.getProperty(key);
		if (StringUtils.isEmpty(value)) {
			throw new KDException(BosErrorCode.bosElasticSearch,
					new Object[]{key + " the fulltext service is not configured."});
		}

		Map<String, String> result = new HashMap<>();
		Properties prop = new Properties();
		StringReader reader = new StringReader(value);
		try {
			prop.load(reader);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.bosElasticSearch, key + " configuration resolution error.", e);
		}
		String host = prop.getProperty("host");
		// Without host, a single node is given by ip plus httpport or port. For ip=Node,
		// httpport=9200, port=9300 the host becomes "node:9200" after lowercasing and both ports
		// are kept; with only port=9200 that port serves as the HTTP port.
		if (StringUtils.isEmpty(host)) {// 单机
			String ipStr = prop.getProperty("ip");
			if (StringUtils.isEmpty(ipStr)) {
				throw new KDException(BosErrorCode.bosElasticSearch,
						new Object[]{key + " configuration error: ip or host can't be all empty."});
			}
			result.put("ip", ipStr.trim().toLowerCase());

			String httpPortStr = prop.getProperty("httpport"); // http port
			if (StringUtils.isEmpty(httpPortStr)) {
				httpPortStr = prop.getProperty("port");
				if (StringUtils.isEmpty(httpPortStr)) {
					throw new KDException(BosErrorCode.bosElasticSearch,
							new Object[]{key + " configuration error: port or httpport can't be all empty."});
				}
				result.put("port", httpPortStr.trim());
			} else {
				result.put("httpport", httpPortStr.trim());
			}

			String serverPort = prop.getProperty("port");
			if (StringUtils.isNotEmpty(serverPort)) {
				result.put("port", serverPort.trim());
			}

			host = ipStr.trim() + ":" + httpPortStr.trim();
		}
		result.put("host", host.trim().toLowerCase());

		String username = prop.getProperty("username"); // 用户名
		// Credential and certificate entries are added only when present, so their absence reaches
		// createRestHighLevelClient as null.
		if (username != null) {
			result.put("username", username.trim());
		}
		String password = prop.getProperty("password"); // 密码
		if (password != null) {
			result.put("password", password.trim());
		}
		// Trimmed but not lowercased, so "HTTPS" does not enable SSL in createRestHighLevelClient.
		String serverSchema = prop.getProperty("schema", "http"); // 连接ES-Server的协议，默认http
		result.put("schema", serverSchema.trim());
		String certPath = prop.getProperty("certPath"); //连接ES-Server的证书
		if (certPath != null) {
			result.put("certPath", certPath.trim());
		}
		String certPwd = prop.getProperty("certPassword"); //连接ES-Server的证书密码
		if (certPwd != null) {
			result.put("certPassword", certPwd.trim());
		}

		// The remaining entries are not used when building the client here; each gets a default,
		// and the index name defaults to the region in lowercase.
		String enableStr = prop.getProperty("enable", "true");
		result.put("enable", enableStr.trim().toLowerCase());
		String indexStr = prop.getProperty("index", region);
		result.put("index", indexStr.trim().toLowerCase());

		String clusterNameStr = prop.getProperty("clustername", "elasticsearch"); //集群名称
		result.put("clustername", clusterNameStr.trim());
		String totalFieldsStr = prop.getProperty("totalfields", String.valueOf(8000)); //最多字段数
		result.put("totalfields", totalFieldsStr.trim());

		String shardsNumberStr = prop.getProperty("shardsnumber", String.valueOf(5)); //分片数量
		result.put("shardsnumber", shardsNumberStr.trim());
		String replicasNumberStr = prop.getProperty("replicasnumber", String.valueOf(2)); //默认副本数量
		result.put("replicasnumber", replicasNumberStr.trim());

		return result;
	}

	/**
	 * Closes the failed client, ignoring errors, then removes the map entry only if it still holds
	 * this instance, so a replacement already stored by another thread survives. After a 5 ms
	 * pause, computeIfAbsent returns that replacement or builds a new client; a build failure
	 * propagates to getEsClient.
	 */
	private static RestHighLevelClient retryCreateClient(String region, RestHighLevelClient restHighLevelClient) {
		RestHighLevelClient remove;
		//能close就关闭先
		try {
			restHighLevelClient.close();
		} catch (Exception e) {

		}
		//移除
		remove = highLevelMap.remove(region, restHighLevelClient) ? restHighLevelClient : null;
		if (restHighLevelClient != remove && remove != null) {
			try {
				remove.close();
			} catch (Exception e) {

			}
		}
		//park 5ms
		LockSupport.parkNanos(5_000_000);
		return highLevelMap.computeIfAbsent(region, key -> getRestHighLevelClient(region));
	}

}
