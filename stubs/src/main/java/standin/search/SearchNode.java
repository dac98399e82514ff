// Stands in for the search index's host: an OpenSearch node (Maven Central) in this process on
// 127.0.0.1, with its HTTP transport, painless scripts and the by-query APIs; a single node, data
// under the given folder.
package standin.search;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.opensearch.common.settings.Settings;
import org.opensearch.http.HttpServerTransport;
import org.opensearch.index.reindex.ReindexPlugin;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.painless.PainlessPlugin;
import org.opensearch.transport.Netty4Plugin;

public final class SearchNode {

	private final Node node;

	private SearchNode(Node node) {
		this.node = node;
	}

	/**
	 * Starts a node with its data under dir, serving HTTP on the port (0 takes a free one).
	 */
	public static SearchNode start(Path dir, int port) throws Exception {
		Settings settings = Settings.builder().put("path.home", dir.toAbsolutePath().toString()).put("cluster.name", "search-stand-in").put("node.name", "search-node")
				.put("network.host", "127.0.0.1").put("http.port", port).put("transport.type", "netty4").put("http.type", "netty4").put("discovery.type", "single-node").build();
		Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "search-node"),
				List.of(Netty4Plugin.class, PainlessPlugin.class, ReindexPlugin.class), true) {
		};
		node.start();
		return new SearchNode(node);
	}

	public int port() {
		return node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
	}

	public void stop() throws IOException {
		node.close();
	}

	/** Arguments: the HTTP port (default 9200); data under target/search-node. */
	public static void main(String[] args) throws Exception {
		SearchNode node = start(Paths.get("target", "search-node"), args.length > 0 ? Integer.parseInt(args[0]) : 9200);
		System.out.println("Search node stand-in: http://127.0.0.1:" + node.port());
		// the node's threads do not keep the process alive
		Thread.currentThread().join();
	}
}
