// Stands in for the Active Directory domain controller that technicians sign in from: UnboundID's
// in-memory LDAP server on 127.0.0.1, base dc=brightfield,dc=example, with no schema checking,
// serving the entries of an LDIF file; simple binds check an entry's userPassword.
package standin.ad;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ADStandIn {

	private final InMemoryDirectoryServer server;

	private ADStandIn(InMemoryDirectoryServer server) {
		this.server = server;
	}

	/**
	 * Serves the LDIF file's entries on the port (0: any free one).
	 */
	public static ADStandIn start(Path ldif, int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=brightfield,dc=example");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName("127.0.0.1"), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, ldif.toFile());
		server.startListening();
		return new ADStandIn(server);
	}

	public int port() {
		return server.getListenPort();
	}

	public void stop() {
		server.shutDown(true);
	}

	/** Arguments: the LDIF file (default stubs/ad/brightfield.ldif) and the port (default 10389). */
	public static void main(String[] args) throws Exception {
		ADStandIn standIn = start(Paths.get(args.length > 0 ? args[0] : "stubs/ad/brightfield.ldif"), args.length > 1 ? Integer.parseInt(args[1]) : 10389);
		System.out.println("AD stand-in: ldap://127.0.0.1:" + standIn.port() + "/");
	}
}
