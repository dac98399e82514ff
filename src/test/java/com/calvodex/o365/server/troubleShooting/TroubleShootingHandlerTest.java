/*
 * Tests the troubleshooting checks: endpoints, app and account permissions, sign-in, and Exchange
 * sessions. Some go through the HTTP front, posting execute and then polling
 * JobManager/getJobDetails until the job completes; others call TroubleShootingHandler and the
 * classes around it directly. Before each test, the REST app rows are deleted and rebuilt for the
 * StandIns account, its permissions and directory role are set again, and the app's redirect URIs
 * are patched through Microsoft Graph to the server's reply URLs. Tests that change shared config
 * JSON, the app registration, the loaded environments or the extra accounts undo the change in
 * finally.
 */
package com.calvodex.o365.server.troubleShooting;

import static com.calvodex.o365.server.StandIns.ADMIN;
import static com.calvodex.o365.server.StandIns.APP_ID;
import static com.calvodex.o365.server.StandIns.APP_OBJECT_ID;
import static com.calvodex.o365.server.StandIns.DOMAIN;
import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.util.CommonUtil;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The troubleshooting checks against the stand-ins, on the example account whose app has the
 * permissions, the role and the reply URLs the product gives it.
 */
class TroubleShootingHandlerTest {

	/**
	 * A role template id that appScopesConsentAndRoles appends to the app role templates, so that
	 * the check then asks for a role the app lacks.
	 */
	static final String EXO_ADMIN = "29232cdf-9323-42fd-ade2-1d097af3e4de";
	static Server server;
	static String api;
	/**
	 * Refilled before each test from StandIns.account().
	 */
	long accountId;

	@BeforeAll
	static void start() throws Exception {
		StandIns.account();
		server = O365Server.startHttp(0);
		api = "http://127.0.0.1:" + server.getURI().getPort() + "/api/";
		// With the bundle set, the checks return messages as text rather than keys.
		TroubleShootingHandler.rb = HDTAuthHandler.getDefaultADSResourceBundle();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@BeforeEach
	void setUpApp() throws Exception {
		// Deleting the REST app rows and clearing the cache makes the next steps rebuild the app
		// details for the account from scratch.
		sql("DELETE FROM \"O365RestAPIDetails\"");
		accountId = StandIns.account();
		MSRestAPIHandler.clearRestApiCache();
		MSRestAPIHandler.updateAppPermissions(accountId);
		MSRestAPIHandler.checkAndAddRoleToApplicationForAccount(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("ACCOUNT_NAME", ADMIN).put("PASSWORD", "Admin-pass-1").put("O365_ACCOUNT", DOMAIN),
				new JSONObject().put("APPLICATION_NAME", "Reporting app").put("APPLICATION_OBJECT_ID", APP_OBJECT_ID).put("APPLICATION_PROPERTIES", "{\"ADD_APPLICATION_TO_DIRECTORY_ROLE\":1}"));
		// Resets the redirect URIs to exactly the server's reply URLs, undoing the patch in
		// permissionsCheckThroughTheFrontAndReplyUrls.
		patchApp(new JSONObject().put("web", new JSONObject().put("redirectUris", MSRestAPIHandler.getReplyURLs())));
	}

	static String appToken() throws Exception {
		// An app-only token, obtained with the app's id and secret, used to change the app
		// registration.
		return TokenVendor.getAppToken(DOMAIN, APP_ID, StandIns.APP_SECRET, StandIns.graph(), "AzureCloud").getString("access_token");
	}

	static void patchApp(JSONObject changes) throws Exception {
		RequestHandler.makeRequest(StandIns.graph() + "v1.0/applications/" + APP_OBJECT_ID, appToken(), "PATCH", changes.toString(), null, null);
	}

	static HttpResponse<String> post(String path, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Starts a check as the page does and waits for its job to complete.
	 */
	static JSONObject check(JSONObject details) throws Exception {
		// The check details travel URL-encoded in the query, with ENVIRONMENT added to the
		// caller's object itself; the answer is the job id. Polling allows 200 tries, 100 ms
		// apart, about twenty seconds.
		String id = post("TroubleShootingHandler/execute?DETAILS=" + URLEncoder.encode(details.put("ENVIRONMENT", "AzureCloud").toString(), StandardCharsets.UTF_8), "[{\"USER_ID\":1}]").body();
		for (int i = 0; i < 200; i++) {
			JSONObject job = new JSONObject(post("JobManager/getJobDetails", "[" + id + "]").body());
			if (job.getBoolean("COMPLETED")) {
				return job;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("job " + id + " did not complete");
	}

	static long addAccount(String user, String password) throws Exception {
		// RETURNING hands back the generated account id.
		return (Long) rows("INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES ('" + DOMAIN + "', '" + user + "', '" + password
				+ "') RETURNING \"O365_ACCOUNT_ID\"").get(0).get(0);
	}

	/**
	 * Deletes the account; enabling REST access of the account no longer there reloads the cached
	 * accounts.
	 */
	static void dropAccount(long id) throws Exception {
		sql("DELETE FROM \"O365AccountConfiguration\" WHERE \"O365_ACCOUNT_ID\" = " + id);
		Office365Handler.enableRestAPIAuth(id, false);
	}

	static JSONObject account(String user, String password) {
		// Id 0 marks an account that is not stored.
		return new JSONObject().put("O365_ACCOUNT_ID", 0).put("O365_ACCOUNT", DOMAIN).put("ACCOUNT_NAME", user).put("PASSWORD", password);
	}

	@Test
	void endpointCheckAndMessagesThroughTheFront() throws Exception {
		JSONObject job = check(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("TS_TYPE", 1).put("TS_MODULE", "ENDPOINT").put("PREV_JOB_STATUS", new JSONArray()));
		// Reachable endpoints give a successful ENDPOINT job with no errors.
		assertEquals(List.of("ENDPOINT", false, true), List.of(job.get("MODULE"), job.get("HAS_ERRORS"), job.get("IS_SUCCESS")));
		HttpResponse<String> noModule = post("TroubleShootingHandler/execute?DETAILS=" + URLEncoder.encode("{\"TS_TYPE\":1,\"ENVIRONMENT\":\"AzureCloud\",\"PREV_JOB_STATUS\":[]}", StandardCharsets.UTF_8), "[{\"USER_ID\":1}]");
		// Without TS_MODULE the request fails with status 500, and the body names the missing
		// field.
		assertEquals(500, noModule.statusCode());
		assertTrue(noModule.body().contains("TS_MODULE"), noModule.body());
		// An unknown job id answers with the JSON literal null.
		assertEquals("null", post("JobManager/getJobDetails", "[1]").body());

		assertEquals(List.of("o365.native.exception.invalid_argument", "o365.native.exception.cmdlet_not_found", "o365.native.exception.access_denied", "o365.rest_api.exception.unexpected"),
				new JSONArray(post("TroubleShootingHandler/getTaskErrorKeys", "[]").body()).toList());
		// A null status for ENDPOINT gives the generic message, while an unknown module gives no
		// messages.
		assertEquals(List.of("Unable to run this check."), new JSONArray(post("TroubleShootingHandler/getErrorMessages", "[null,\"ENDPOINT\"]").body()).toList());
		assertEquals(List.of(), new JSONArray(post("TroubleShootingHandler/getErrorMessages", "[{},\"UNKNOWN\"]").body()).toList());
	}

	/**
	 * A cloud whose endpoints answer 200, are down, answer 300, answer 404, have an untrusted
	 * certificate and do not speak TLS.
	 */
	@Test
	void endpointsAreRetriedAndTheirFailuresTold() throws Exception {
		Map<String, Integer> hits = new ConcurrentHashMap<>();
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers 200 on /ok/, 300 on /choices/ and 404 on any other path, and counts the requests
		// to each path.
		plain.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			exchange.sendResponseHeaders(path.equals("/ok/") ? 200 : path.equals("/choices/") ? 300 : 404, -1);
			exchange.close();
		});
		plain.start();
		StandIns.graph();
		// The HTTPS server presents the certificate from test-app.p12. The JVM that runs the
		// checks does not trust that certificate, so connecting to it fails on trust.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(Files.newInputStream(Paths.get("target", "test-app.p12")), "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer untrusted = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		untrusted.setHttpsConfigurator(new HttpsConfigurator(ssl));
		untrusted.start();
		int down;
		// The socket is closed once its port is read, so nothing listens on that port and
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			down = socket.getLocalPort();
		}
		String base = "http://127.0.0.1:" + plain.getAddress().getPort();
		// The German cloud gets one endpoint for each case. LOGIN answers 200, MS_GRAPH points at
		// a closed port, PORTAL answers 300 and EXO answers 404. TOKEN_PROVIDER points at the
		// untrusted HTTPS server, and MANAGEMENT uses https against the plain HTTP test server, so
		// its TLS handshake fails.
		JSONObject clouds = AzureADTenantConfiguration.loadAzureEnvironments().put("AzureGermanyCloud", new JSONObject().put("LOGIN", base + "/ok/")
				.put("MS_GRAPH", "http://127.0.0.1:" + down + "/").put("PORTAL_ENDPOINT", base + "/choices/").put("EXO_RPS_ENDPOINT", base + "/missing/")
				.put("TOKEN_PROVIDER", "https://127.0.0.1:" + untrusted.getAddress().getPort() + "/token").put("MANAGEMENT_ENDPOINT", api.replace("http:", "https:")));
		try {
			Environment.loadEnvironment(clouds);
			JSONObject status = TroubleShootingHandler.getEndpointsStatus(1, null, "AzureGermanyCloud");
			JSONArray errors = status.getJSONArray("ERRORS");
			// The endpoints listed as unreachable are Graph (with v1.0/ appended), the 404 path,
			// the untrusted token endpoint and the plain server reached by https. The 200 and 300
			// endpoints are not listed.
			assertEquals(List.of("http://127.0.0.1:" + down + "/v1.0/", base + "/missing/", "https://127.0.0.1:" + untrusted.getAddress().getPort() + "/token", api.replace("http:", "https:")),
					errors.getJSONObject(0).getJSONArray("LIST_ITEMS").toList());
			// The certificate message names the subject CN=app of the untrusted server.
			assertEquals(List.of("This server does not trust the certificates of these endpoints; add them to its trust store:<br/>CN=app<br/>", "A secure (SSL) connection to an endpoint failed."),
					errors.toList().subList(1, 3));
			// The 404 path is requested twice, so a failing endpoint is tried once more. The 200
			// and 300 paths are requested once each.
			assertEquals(Map.of("/ok/", 1, "/choices/", 1, "/missing/", 2), Map.of("/ok/", hits.get("/ok/"), "/choices/", hits.get("/choices/"), "/missing/", hits.get("/missing/")));

			// With the same broken endpoints, the CONNECTION check advises setting up a proxy and
			// checking the firewall.
			TroubleShootingJob job = new TroubleShootingJob("TroubleShooting", 1L, null, 2, "CONNECTION", "AzureGermanyCloud");
			new TroubleShootingExecutor(job, new JSONObject()).run();
			assertEquals(List.of("This server cannot reach Microsoft 365. Set up a proxy here.", "Check that the firewall and the proxy let this server reach Microsoft 365."),
					job.toJson(null, null).getJSONArray("ERRORS").toList());
		} finally {
			// Reloads the configured clouds so that later tests use the real endpoints.
			Environment.loadEnvironment(AzureADTenantConfiguration.loadAzureEnvironments());
			plain.stop(0);
			untrusted.stop(0);
		}
		assertEquals("https://outlook.office365.us/", Environment.azureUsGovernment.exoRPSEndpoint());
	}

	@Test
	void permissionsCheckThroughTheFrontAndReplyUrls() throws Exception {
		JSONArray prev = new JSONArray().put(new JSONObject().put("MODULE", "EXCHANGE_SESSION").put("IS_SUCCESS", true));
		// The previous check result marks the Exchange session as working.
		JSONObject job = check(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("TS_TYPE", 1).put("TS_MODULE", "PERMISSIONS").put("PREV_JOB_STATUS", prev));
		assertEquals(List.of(false, true), List.of(job.get("HAS_ERRORS"), job.get("IS_SUCCESS")), job.toString());

		List<Object> serverUrls = MSRestAPIHandler.getReplyURLs().toList();
		// Picks the first reply URL of the server that is not on localhost.
		String other = serverUrls.stream().map(Object::toString).filter(url -> !url.contains("localhost")).findFirst().get();
		List<Object> appUrls = new ArrayList<>(serverUrls);
		// The app keeps every server URL except the localhost ones and the one picked, then gains
		// two localhost entries: one without a port, and one with an uppercase host and port 1234.
		appUrls.removeIf(url -> url.toString().contains("://localhost") || url.equals(other));
		appUrls.add("http://localhost/webclient/VerifyUser");
		appUrls.add("http://LOCALHOST:1234/AADAppGrantSuccess.do");
		patchApp(new JSONObject().put("web", new JSONObject().put("redirectUris", appUrls)));
		// Only the picked URL and the server's GrantAccess URLs on localhost:8365 are expected to
		// be missing. The other removed localhost URLs count as present through the two added
		// entries.
		List<Object> missing = serverUrls.stream().filter(url -> url.equals(other) || url.toString().startsWith("http://localhost:8365/webclient/GrantAccess")).toList();
		assertEquals(new JSONArray().put(new JSONObject().put("ERROR_MSG", "The Azure AD application lacks these redirect URIs:").put("LIST_ITEMS", missing)).toString(),
				TroubleShootingHandler.checkAppAccountPermissions(accountId, prev).getJSONArray("ERRORS").toString());

		// Storing the app id as the object id makes the check report an invalid object ID.
		sql("UPDATE \"O365RestAPIDetails\" SET \"APPLICATION_OBJECT_ID\" = '" + APP_ID + "'");
		assertEquals(List.of("The object ID of the Azure AD application is not valid."), TroubleShootingHandler.checkAppAccountPermissions(accountId, prev).getJSONArray("ERRORS").toList());
		// With the last argument false, the app is validated by its certificate and succeeds
		// despite the wrong secret. With true, the secret is used and the call returns the error
		// map.
		JSONObject byCertificate = AzureADTenantConfiguration.validateAzureApp(DOMAIN, APP_ID, APP_OBJECT_ID, "wrong", "AzureCloud", StandIns.appCertificate, "changeit", false);
		assertEquals(APP_ID, byCertificate.getJSONObject("APP_DETAILS").getString("appId"));
		JSONObject bySecret = AzureADTenantConfiguration.validateAzureApp(DOMAIN, APP_ID, APP_OBJECT_ID, "wrong", "AzureCloud", StandIns.appCertificate, "changeit", true);
		assertEquals(Map.of("ERROR_CODE", 7000215, "ERROR_MSG", "o365.ts.sign_in.invalid_client_secret", "HAS_CLIENT_SECRET_ERROR", true), bySecret.toMap());
		// The object id is valid again and only the stored secret is wrong.
		sql("UPDATE \"O365RestAPIDetails\" SET \"APPLICATION_SECRET\" = 'wrong', \"APPLICATION_OBJECT_ID\" = '" + APP_OBJECT_ID + "'");
		assertEquals(List.of("The client secret of the Azure AD application is not valid."), TroubleShootingHandler.checkAppAccountPermissions(accountId, prev).getJSONArray("ERRORS").toList());
	}

	/**
	 * Directory.ReadWrite.All stands for the missing Directory.Read.All but has no consent; two
	 * permissions are missing; a role the app lacks is asked for.
	 */
	@Test
	void appScopesConsentAndRoles() throws Exception {
		JSONArray required = MSRestAPIHandler.getRequiredResourceAccess();
		JSONObject access = new JSONObject(required.getJSONObject(0).toString());
		// The copy keeps the first two resourceAccess entries of the first required resource and
		// adds one Role id to them.
		access.put("resourceAccess", new JSONArray().put(access.getJSONArray("resourceAccess").get(0)).put(access.getJSONArray("resourceAccess").get(1))
				.put(new JSONObject().put("id", "19dbc75e-c2e2-444c-a770-ec69d8559fc7").put("type", "Role")));
		JSONArray appRoles = AzureADTenantConfiguration.getConfigProps().getJSONArray("app_role_templates");
		// The equivalent by the account's cloud, after another cloud's key.
		JSONObject equivalents = AzureADTenantConfiguration.getConfigProps().getJSONObject("scope_vs_min_scope").getJSONObject("7ab1d382-f21e-4acd-a863-ba3e13f7da61");
		try {
			// The equivalents move from "all" to AzureCloud, and the German cloud gets an entry
			// the app does not have.
			equivalents.put("AzureCloud", equivalents.remove("all")).put("AzureGermanyCloud", new JSONArray().put("x"));
			patchApp(new JSONObject().put("requiredResourceAccess", new JSONArray().put(access)));
			appRoles.put(EXO_ADMIN);
			// The expected errors are two missing permissions, a permission granted without admin
			// consent, and a role the app lacks.
			assertEquals(List.of(Map.of("ERROR_MSG", "The Azure AD application lacks these permissions:", "LIST_ITEMS", List.of("Domain.Read.All", "Sites.Read.All")),
					"Admin consent is missing for the permission Directory.ReadWrite.All.", "The Azure AD application lacks the role Exchange Administrator."),
					TroubleShootingHandler.checkAppAccountPermissions(accountId, new JSONArray()).getJSONArray("ERRORS").toList());
		} finally {
			// Undoes the three changes: the equivalents, the appended role and the app's required
			// access.
			equivalents.put("all", equivalents.remove("AzureCloud")).remove("AzureGermanyCloud");
			appRoles.remove(appRoles.length() - 1);
			patchApp(new JSONObject().put("requiredResourceAccess", required));
		}
		// An unknown app id gives a null consent status rather than an error.
		assertNull(AzureADTenantConfiguration.getAdminConsentStatus(new JSONObject().put("APP_ID", "unknown").put("ENVIRONMENT", "AzureCloud"), appToken()));
		assertEquals(List.of("Unable to check the admin consent to the permissions of the Azure AD application."), TroubleShootingHandler.getErrorMessages(
				new JSONObject().put("SCOPES_CONSENT_CHECK_ERROR", false).put("MISSING_CONSENT_SCOPES", new JSONArray().put("x")), "PERMISSIONS").toList());
	}

	/**
	 * Roles by the app's token (the password is wrong, so no other way is tried), by the user's
	 * token, and by PowerShell for an account without app.
	 */
	@Test
	void accountRolesAndSignIn() throws Exception {
		// With an app token at hand and a wrong password, only the app's token is used to check
		// the roles.
		JSONObject appStatus = new JSONObject().put("HAS_APP_TOKEN", true).put("GRAPH_TOKEN", new JSONObject().put("access_token", appToken()));
		assertEquals(Map.of("IS_ACC_ALL_AUTH_FAILED", "o365.ts.sign_in.wrong_credentials", "ACCOUNT_AUTHENTICATED", false),
				TroubleShootingHandler.checkServiceAccount(account(ADMIN, "wrong"), appStatus, new JSONArray(), new JSONObject()).toMap());
		// The right password and the stored account id give an empty result.
		assertTrue(TroubleShootingHandler.checkServiceAccount(account(ADMIN, "Admin-pass-1").put("O365_ACCOUNT_ID", accountId), null, new JSONArray(), new JSONObject()).isEmpty());

		// A second account that has no app configured.
		long alice = addAccount(StandIns.ALICE, "Alice-pass-1");
		JSONArray accountRoles = AzureADTenantConfiguration.getConfigProps().getJSONArray("account_role_templates");
		try {
			// Without an app, both account roles are reported missing.
			assertEquals(List.of("No Azure AD application is set up for the account.", Map.of("ERROR_MSG", "The service account lacks these roles:", "LIST_ITEMS", List.of("User Administrator", "Exchange Administrator"))),
					TroubleShootingHandler.checkAppAccountPermissions(alice, new JSONArray()).getJSONArray("ERRORS").toList());
			// Removing the first account role template leaves only Exchange Administrator to
			// report.
			Object userAdmin = accountRoles.remove(0);
			assertEquals(List.of("No Azure AD application is set up for the account.", "The service account lacks the role Exchange Administrator."),
					TroubleShootingHandler.checkAppAccountPermissions(alice, new JSONArray()).getJSONArray("ERRORS").toList());
			accountRoles.put(0, userAdmin);
		} finally {
			dropAccount(alice);
		}

		// An external guest account must sign in with multi-factor authentication, so its roles
		// cannot be checked.
		assertEquals(List.of("The service account must sign in with multi-factor authentication; exclude it from multi-factor authentication.", "Unable to check the roles of the service account."),
				TroubleShootingHandler.getErrorMessages(TroubleShootingHandler.checkServiceAccount(account("dave_partner.example#EXT#@" + DOMAIN, "Dave-pass-1"), null, new JSONArray(), new JSONObject()),
						"PERMISSIONS").toList());
		// A disabled user's sign-in returns code 50057 and the account_disabled key.
		assertEquals(Map.of("ERROR_CODE", 50057, "ERROR_MSG", "o365.ts.sign_in.account_disabled"), AzureADTenantConfiguration.authenticateUser("carol@" + DOMAIN, "Carol-pass-1", "AzureCloud", DOMAIN).toMap());
		// The admin's working sign-in returns only ERROR_CODE -99.
		assertEquals(Map.of("ERROR_CODE", -99), AzureADTenantConfiguration.authenticateUser(ADMIN, "Admin-pass-1", "AzureCloud", DOMAIN).toMap());
		JSONObject noModules = new JSONObject().put("ACCOUNT_PERMISSION_CHECK_FAILED", true).put("NO_PS_MODULES", true);
		assertEquals(List.of("Unable to check the roles of the service account: this server has neither the MSOnline nor the AzureAD PowerShell module."),
				TroubleShootingHandler.getErrorMessages(noModules, "PERMISSIONS").toList());
		// Once the account fails to authenticate, the generic message replaces the one about
		// missing modules.
		assertEquals(List.of("Unable to check the roles of the service account."), TroubleShootingHandler.getErrorMessages(noModules.put("ACCOUNT_AUTHENTICATED", false), "PERMISSIONS").toList());
	}

	@Test
	void exchangeSessionCheckThroughTheFront() throws Exception {
		JSONObject job = check(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("TS_TYPE", 1).put("TS_MODULE", "EXCHANGE_SESSION").put("PREV_JOB_STATUS", new JSONArray()));
		assertEquals(List.of(false, true), List.of(job.get("HAS_ERRORS"), job.get("IS_SUCCESS")));
		O365Credential credential = Office365Handler.getCredential(accountId);
		// After the check, every Exchange session of the account is free again.
		assertEquals(credential.getMaxSessionCount(SessionType.EXCHANGE), credential.getFreeSessionCount(SessionType.EXCHANGE));

		long wrong = addAccount("carol@" + DOMAIN, "wrong");
		try {
			assertEquals(List.of("Connecting to Exchange Online PowerShell failed. The user name or password is wrong."), TroubleShootingHandler.checkExchangeSession(wrong).getJSONArray("ERRORS").toList());
		} finally {
			dropAccount(wrong);
		}
	}

	@Test
	void exchangeSignInFailuresHaveKeys() throws Exception {
		List<String> keys = new ArrayList<>();
		// The sign-ins tried are a wrong password, an unknown user, a disabled user, an external
		// guest, and a user of an unknown domain.
		for (String[] user : new String[][]{{ADMIN, "wrong"}, {"nobody@" + DOMAIN, "x"}, {"carol@" + DOMAIN, "Carol-pass-1"}, {"dave_partner.example#EXT#@" + DOMAIN, "Dave-pass-1"}, {"admin@unknown.example", "x"}}) {
			O365Credential credential = O365CredentialProvider.getO365TempCredential(user[0], user[1], "AzureCloud", null);
			try {
				PSNativeHandler.acquireSessions(credential, true, SessionType.EXCHANGE);
			} catch (NativeException e) {
				// Each failure is mapped to a message key; a sign-in that succeeds adds nothing to
				// the list.
				keys.add(CommonUtil.getEXOErrorMessage(e));
			}
		}
		// All five sign-ins fail, and the unknown domain has no key, hence the null. Arrays.asList
		// is used because it accepts a null element.
		assertEquals(java.util.Arrays.asList("o365.ts.sign_in.wrong_credentials", "o365.ts.sign_in.user_not_found", "o365.ts.sign_in.account_disabled", "o365.ts.sign_in.mfa_required", null), keys);
	}
}
