/*
 * Drives cookie SSO sign-in over real HTTP against a server started once for the class, and also
 * calls the user and AD-domain helpers directly. start copies the shipped server.properties into
 * server.home/conf before initDatabase and startHttp, so the server starts with those settings.
 * Before each test, reset empties the cached auth objects and the user, domain and product-param
 * tables, reloads data.sql, and adds one AD domain whose port comes from StandIns.ad() plus one
 * user with its login and account. The tests then edit rows between logins to steer which refusal
 * reason comes back.
 */
package com.calvodex.o365.server.authentication.sso.cookie;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Cookie SSO sign-in through the front with the shipped settings, against the AD stand-in: alice
 * (user 2) is a technician of brightfield.example, bob is in the directory only.
 */
class OMPCustomSSOAuthenticatorTest {

	/**
	 * The objectGUID the directory returns for the technician user; sign-in stores it as a user
	 * property, and the tests compare against it.
	 */
	static final String ALICE_GUID = "4f8a18a0-0798-2773-3c59-2d207e63ef11";
	/**
	 * Shared by every test; started in start and stopped in stop.
	 */
	static Server server;

	@BeforeAll
	static void start() throws Exception {
		Path conf = Paths.get(System.getProperty("server.home"), "conf");
		Files.createDirectories(conf);
		// REPLACE_EXISTING lets a rerun overwrite a copy left by an earlier run instead of
		// failing.
		Files.copy(Paths.get("conf", "server.properties"), conf.resolve("server.properties"), StandardCopyOption.REPLACE_EXISTING);
		O365Server.initDatabase();
		// Port 0 lets the system pick a free port; login reads the real port back from
		// server.getURI().
		server = O365Server.startHttp(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@BeforeEach
	void reset() throws Exception {
		// Drops auth objects cached by earlier tests, so the object the session holds must be one
		// made by this test's own login.
		HDTAuthObject.clearAuthObject();
		// RESTART IDENTITY resets the ids, so the user inserted after data.sql gets USER_ID 2, as
		// the login and account rows that follow assume; the local admin then answers as user 1.
		// The domain row carries both the full and the short domain name, which lets a later
		// lookup succeed by either.
		sql("TRUNCATE \"AaaUser\", \"O365ADDomains\", \"ADSProductParams\" RESTART IDENTITY CASCADE", new String(O365Server.class.getResourceAsStream("/data.sql").readAllBytes()),
				"INSERT INTO \"O365ADDomains\" VALUES ('brightfield.example', 'BRIGHTFIELD', '127.0.0.1', " + StandIns.ad() + ", 'cn=svc-o365,cn=Users,dc=brightfield,dc=example', 'Svc-pass-1')",
				"INSERT INTO \"AaaUser\" (\"FIRST_NAME\") VALUES ('alice')", "INSERT INTO \"AaaLogin\" (\"USER_ID\", \"NAME\", \"DOMAINNAME\") VALUES (2, 'alice', 'brightfield.example')",
				"INSERT INTO \"AaaAccount\" (\"LOGIN_ID\", \"SERVICE_ID\") VALUES (2, 1)");
	}

	static HttpResponse<String> login(String ticket) throws Exception {
		// The ticket travels in the SSO_TICKET cookie and the body is an empty JSON array; a
		// ticket is either name@domain or a bare local name such as admin.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getURI().getPort() + "/api/CookieSSOAuthenticator/login"))
				.header("Cookie", "SSO_TICKET=" + ticket).POST(HttpRequest.BodyPublishers.ofString("[]")).build(), HttpResponse.BodyHandlers.ofString());
	}

	static void refused(String ticket, String key) throws Exception {
		HttpResponse<String> answer = login(ticket);
		// A refused login answers 500, and its body is the LoginException text, which is the
		// message key alone.
		assertEquals(500, answer.statusCode());
		assertEquals("javax.security.auth.login.LoginException: " + key, answer.body());
	}

	static void unreachable() throws Exception {
		// The socket is closed when the try block ends, so the port written into the domain row is
		// normally left with no listener and later connections to the controller fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			sql("UPDATE \"O365ADDomains\" SET \"PORT\" = " + closed.getLocalPort());
		}
	}

	@Test
	void j68SignsInTheTechnicianByHerADGuidAndTheProductsAdmin() throws Exception {
		HttpResponse<String> alice = login("alice@brightfield.example");
		// A successful login answers with the user id, the login name and the domain as given in
		// the ticket.
		assertEquals(Map.of("USER_ID", 2, "LOGIN_NAME", "alice", "DOMAIN_NAME", "brightfield.example"), new JSONObject(alice.body()).toMap());
		// The regex keeps what follows JSESSIONID= up to the first ';' or '.', dropping anything
		// after a dot, so the id matches what the SessionHandler looks up.
		String sessionId = alice.headers().firstValue("Set-Cookie").get().replaceAll("JSESSIONID=([^;.]*).*", "$1");
		// The session holds the very same object the auth-object cache returns for user 2.
		assertSame(HDTAuthObject.getHDTAuthObject(2L), server.getChildHandlerByClass(SessionHandler.class).getSession(sessionId).getAttribute("HDT_AUTH_OBJECT"));
		// The first login stored the directory objectGUID as a property of user 2.
		assertEquals(List.of(List.of(2L, "objectGUID", ALICE_GUID)), rows("SELECT * FROM \"AaaUserProperty\""));

		sql("UPDATE \"AaaLogin\" SET \"NAME\" = 'alice.m' WHERE \"USER_ID\" = 2", "UPDATE \"AaaUser\" SET \"FIRST_NAME\" = 'Alice' WHERE \"USER_ID\" = 2");
		// The ticket still says alice although the login is now named alice.m, yet user 2 signs
		// in; the answer carries the first name as LOGIN_NAME and the short domain name exactly as
		// the ticket gave it.
		assertEquals(Map.of("USER_ID", 2, "LOGIN_NAME", "Alice", "DOMAIN_NAME", "BRIGHTFIELD"), new JSONObject(login("alice@BRIGHTFIELD").body()).toMap());
		// A second login does not add the GUID property again.
		assertEquals(1, rows("SELECT * FROM \"AaaUserProperty\"").size());

		// A ticket with no domain part signs in the local admin, user 1, in the LOCAL domain.
		assertEquals(Map.of("USER_ID", 1, "LOGIN_NAME", "admin", "DOMAIN_NAME", "LOCAL"), new JSONObject(login("admin").body()).toMap());
	}

	/**
	 * A lock is checked before the domain controller is asked; disabled AD sign-in refuses domain
	 * logins only.
	 */
	@Test
	void j68RefusesWithTheReasonsText() throws Exception {
		// The second user is found in the directory but has no technician account, so the refusal
		// key points to the delegation tab.
		refused("bob@brightfield.example", "o365.login.add_technician_in_delegation_tab_to_view");
		sql("UPDATE \"AaaAccount\" SET \"STATUS\" = 'DISABLED' WHERE \"LOGIN_ID\" = 2");
		refused("alice@brightfield.example", "o365.login.account_disabled");
		sql("UPDATE \"AaaAccount\" SET \"STATUS\" = 'ACTIVE'", "INSERT INTO \"ADSProductParams\" VALUES (1, 'AD_AUTHENTICATION_DISABLED', 'true')");
		// With AD sign-in disabled the domain login is refused, while the next line shows the
		// local admin still gets 200.
		refused("alice@brightfield.example", "o365.login.ad_authentication_is_disabled");
		assertEquals(200, login("admin").statusCode());

		unreachable();
		// With the controller unreachable and the account active, the refusal names the
		// unreachable server.
		refused("alice@brightfield.example", "o365.login.unable_to_verify_user_since_server_not_operational");
		sql("UPDATE \"AaaAccount\" SET \"STATUS\" = 'LOCKED' WHERE \"LOGIN_ID\" = 2");
		// A locked account is refused with the blocked key even though the controller cannot be
		// reached, which shows the lock is checked first.
		refused("alice@brightfield.example", "ads.login.common.error.user_blocked");
	}

	@Test
	void theDomainIsFoundByEitherNameAndItsControllerMustAnswer() throws Exception {
		for (String domain : List.of("BRIGHTFIELD", "Brightfield.Example")) {
			ArrayList users = ADDomainHandler.getADUserAttribute("sAMAccountName", "alice", domain, new ArrayList<>(List.of("userPrincipalName", "objectGUID")));
			// Attribute values come back as lists inside a Properties per user.
			assertEquals(List.of("alice@brightfield.example"), ((Properties) users.get(0)).get("userPrincipalName"));
			assertEquals(List.of(ALICE_GUID), ((Properties) users.get(0)).get("objectGUID"));
			// Either the short or the full name resolves to the full domain name.
			assertEquals("brightfield.example", UserHandler.getExactADDomainName("alice", domain));
		}
		assertTrue(ADDomainHandler.getADUserAttribute("sAMAccountName", "alice", "other.example", new ArrayList<>(List.of("objectGUID"))).isEmpty());
		// An unknown domain gives no users and is returned unchanged by getExactADDomainName.
		assertEquals("other.example", UserHandler.getExactADDomainName("alice", "other.example"));
		unreachable();
		// Once the controller stops answering, even a known domain fails with
		// UNABLE_TO_GET_DOMAIN_DETAILS.
		assertEquals("UNABLE_TO_GET_DOMAIN_DETAILS", assertThrows(Exception.class, () -> UserHandler.getExactADDomainName("alice", "BRIGHTFIELD")).getMessage());
	}

	@Test
	void accountsAreLookedUpIgnoringCaseOnTheirService() throws Exception {
		// Login name and domain match without regard to case, on the account's service name.
		assertEquals(2L, UserHandler.getAccountDO("ALICE", "O365Server", "BrightField.example").getFirstRow("AaaUser").get("USER_ID"));
		assertTrue(UserHandler.getAccountDO("alice", "OtherService", "brightfield.example").isEmpty());
		assertEquals("alice", UserHandler.getAccountDo(2L).getFirstRow("AaaLogin").get("NAME"));
		UserHandler.addUserProperty(2L, "objectGUID", ALICE_GUID);
		assertEquals(2L, UserHandler.getUserIdByProperty("objectGUID", ALICE_GUID));
		// A null property value finds no user and gives null rather than throwing.
		assertNull(UserHandler.getUserIdByProperty("objectGUID", null));
	}
}
