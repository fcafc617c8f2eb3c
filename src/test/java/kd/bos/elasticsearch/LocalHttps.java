/*
 * Everything is built once per JVM, on the first port() call. The JDK's keytool creates a pkcs12
 * keystore with a new RSA key pair, which is loaded into key managers for a TLS context. A JDK
 * HttpsServer on the loopback address and an OS-chosen port then answers every path with one fixed
 * JSON body. keyStore doubles as the started flag and is set last, so keyStore() only gives a path
 * once port() has returned.
 */
package kd.bos.elasticsearch;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * An https endpoint on localhost for the certificate checks. keytool makes its self-signed
 * certificate, which names only "localhost"; the pkcs12 file serves as the clients' truststore
 * too. It answers HEAD / and GET / with a 6.8 version number, as an Elasticsearch node does.
 */
public class LocalHttps {

    public static final String PASSWORD = "changeit";

    private static Path keyStore;
    private static int port;

    public static synchronized int port() throws Exception {
        // synchronized makes concurrent first callers build a single server.
        if (keyStore == null) {
            Path file = Files.createTempDirectory("local-https").resolve("localhost.p12");
            // The keytool run is the one of the running JVM, found under java.home. inheritIO
            // sends its output to the test log.
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-storetype", "pkcs12", "-keystore", file.toString(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            // On a nonzero exit, keyStore stays null, so the next call starts over in a new temp
            // folder.
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("pkcs12");
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and random source select the defaults. The server presents its
            // key and asks for no client certificate.
            context.init(keyManagers.getKeyManagers(), null, null);

            // Backlog 0 means the system default.
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            // The context "/" matches every request path, so any path returns the version body.
            server.createContext("/", exchange -> {
                byte[] body = "{\"version\":{\"number\":\"6.8.23\"}}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    // A length of -1 sends no body, as HEAD requires. For GET, the headers must be
                    // sent before the body is written.
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            port = server.getAddress().getPort();
            keyStore = file;
        }
        return port;
    }

    /**
     * This throws NullPointerException if called before port() has finished.
     */
    public static String keyStore() {
        return keyStore.toString();
    }
}
