/*
 * Builds a node from settings that point its home, data included, at a fresh temporary folder, so
 * each start begins empty. start() blocks until the cluster is at least yellow before returning.
 * sharedPort() and LocalHttps follow the same lazy, synchronized start-once pattern. Tests use
 * freePort() both to choose a port for the node and to get a port on which nothing listens.
 */
package kd.bos.elasticsearch;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * A real Elasticsearch 6.8 node, started in-process on localhost with its home in a temporary
 * folder. The tests share one per JVM on a free port; main() keeps one running on localhost:9200.
 */
public class LocalElasticsearch extends Node {

    private static int sharedPort;

    private LocalElasticsearch(Settings settings) {
        // Netty4Plugin supplies the network layer, so the in-process node can serve HTTP calls.
        super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class), true);
    }

    /**
     * Left empty: no node name is passed to the logger.
     */
    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
    }

    public static Node start(int httpPort) throws Exception {
        Path home = Files.createTempDirectory("local-es");
        // single-node discovery lets the node elect itself without waiting for peers. With the
        // disk threshold off, shards are allocated however full the temp folder's disk is.
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("discovery.type", "single-node")
                .put("network.host", "localhost")
                .put("http.port", httpPort)
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        Node node = new LocalElasticsearch(settings).start();
        // Until the cluster state is recovered, GET / answers 503.
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        return node;
    }

    /**
     * The HTTP port of the node that this JVM shares, started on first use.
     */
    public static synchronized int sharedPort() throws Exception {
        // A port of 0 means no node has been started yet. synchronized makes concurrent first
        // callers start just one node.
        if (sharedPort == 0) {
            sharedPort = freePort();
            start(sharedPort);
        }
        return sharedPort;
    }

    /**
     * Binding port 0 lets the OS choose a port, and closing the socket releases it again. The port
     * is therefore free only as long as nothing else takes it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        start(9200);
        System.out.println("Elasticsearch is running on localhost:9200; stop it with Ctrl+C.");
        // Joining its own thread never returns, which keeps the JVM and the node running until the
        // process is killed.
        Thread.currentThread().join();
    }
}
