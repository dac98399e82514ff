// Stands in for the Microsoft 365 cloud services the server calls (Azure AD sign-in at the root,
// Microsoft Graph under /graph/, Azure AD Graph under /aadgraph/, the Exchange Online admin API under
// /outlook/, the Office 365 Management API under /manage/): one HTTPS server on 127.0.0.1 serving the
// tenants of a tenant file.
package standin.m365;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class M365StandIn {
	private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
	final List<Tenant> tenants;
	private final Login login;
	private final Graph graph;
	private final AadGraph aadGraph;
	private final Exchange exchange;
	private final Manage manage;
	private final HttpsServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	/** Arguments: the tenant file and the port (default 8443). */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: M365StandIn <tenant file> [port]");
			System.exit(2);
		}
		M365StandIn standIn = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443);
		System.out.println("Microsoft 365 stand-in on https://127.0.0.1:" + standIn.port() + "/");
	}

	/** Starts serving the tenant file on the port (0 for any free port). */
	public static M365StandIn start(Path tenantFile, int port) throws Exception {
		return new M365StandIn(Tenant.load(tenantFile), port);
	}

	private M365StandIn(List<Tenant> tenants, int port) throws Exception {
		this.tenants = tenants;
		byte[] keyStoreFile = Files.readAllBytes(Path.of(System.getProperty("standin.keystore", "target/stand-in.p12")));
		Jwt jwt = new Jwt(keyStoreFile);
		login = new Login(this, jwt);
		graph = new Graph(this, jwt);
		aadGraph = new AadGraph(this, graph);
		exchange = new Exchange(this, graph);
		manage = new Manage(this, graph);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new ByteArrayInputStream(keyStoreFile), KEY_STORE_PASSWORD);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The tenant with this id or domain name, or null. */
	Tenant tenant(String name) {
		for (Tenant tenant : tenants) {
			if (tenant.isNamed(name)) {
				return tenant;
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) {
		try {
			Request r = new Request(exchange);
			String first = r.segments.isEmpty() ? "" : r.segments.get(0);
			// A service's root answers a GET, as a reachability check asks.
			boolean root = r.segments.size() <= 1 && r.method().equals("GET");
			switch (first) {
				case "graph" -> {
					if (root) {
						r.send(200, null);
					} else {
						graph.handle(r);
					}
				}
				case "aadgraph" -> aadGraph.handle(r);
				case "outlook" -> {
					if (root) {
						r.send(200, null);
					} else {
						this.exchange.handle(r);
					}
				}
				case "", "portal" -> r.send(root ? 200 : 404, null);
				case "manage" -> {
					if (root) {
						r.send(200, null);
					} else {
						manage.handle(r);
					}
				}
				case "sharepoint" -> r.send(404, null);
				default -> login.handle(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
				// the answer had already begun
			}
		} finally {
			exchange.close();
		}
	}
}
