/*
 * Exercises the Azure AD app handling of MSRestAPIHandler against the test database and the Graph
 * endpoint from StandIns. The areas covered are admin and membership checks, reply URL sync,
 * saving an entered app, consent status, permissions, app creation, directory roles, and looking
 * up and storing app rows by tenant. restoreApp runs before every test and leaves one account
 * whose status is SUCCESS and whose handler cache is empty, so each test may rewrite the rows
 * freely. The static helpers read and write the app's redirect URIs through Graph with a newly
 * fetched app token, and column reads a field of the first O365RestAPIDetails row.
 */
package com.calvodex.o365.server.msrestapi;

import static com.calvodex.o365.server.StandIns.ADMIN;
import static com.calvodex.o365.server.StandIns.ALICE;
import static com.calvodex.o365.server.StandIns.APP_ID;
import static com.calvodex.o365.server.StandIns.APP_OBJECT_ID;
import static com.calvodex.o365.server.StandIns.DOMAIN;
import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Azure AD app jobs against the stand-in; each test starts from the example app's row.
 */
class AzureADAppTest {

	/**
	 * Role template ids for the directory role test: USER_ADMIN is assigned on its own first, and
	 * HELPDESK is then asked for together with it.
	 */
	static final String HELPDESK = "729827e3-9c14-49f7-bb1b-9608f156bbb8", USER_ADMIN = "fe930be7-5e62-47db-91af-98c3a49a38b1";
	/**
	 * Set by restoreApp before every test; account pairs this id with the admin's credentials and
	 * domain for the calls that take an account object.
	 */
	long accountId;
	JSONObject account;

	@BeforeEach
	void restoreApp() throws Exception {
		// The first call makes sure the account exists before its app row is deleted, and the
		// second call, after the delete, sets up the row that later tests read back by
		// APPLICATION_ID.
		StandIns.account();
		sql("DELETE FROM \"O365RestAPIDetails\"");
		accountId = StandIns.account();
		sql("UPDATE \"O365AccountConfiguration\" SET \"AZURE_AD_APP_STATUS\" = 'SUCCESS'");
		// The handler caches app details, so it is cleared here or the next lookup could return
		// what a previous test left behind.
		MSRestAPIHandler.clearRestApiCache();
		account = new JSONObject().put("O365_ACCOUNT_ID", accountId).put("ACCOUNT_NAME", ADMIN).put("PASSWORD", "Admin-pass-1").put("O365_ACCOUNT", DOMAIN);
	}

	/**
	 * Fetches a new token for the configured app on every call and keeps only its access_token
	 * string.
	 */
	static String appToken() throws Exception {
		return TokenVendor.getAppToken(DOMAIN, APP_ID, StandIns.APP_SECRET, StandIns.graph(), "AzureCloud").getString("access_token");
	}

	/**
	 * Replaces the app's whole redirect URI list through Graph, so a test can start from a known
	 * set.
	 */
	static void setReplyUrls(Object... urls) throws Exception {
		AzureADTenantConfiguration.patchReplyURLS(Environment.azure, appToken(), APP_OBJECT_ID, new JSONArray(urls));
	}

	/**
	 * Reads the app object back from Graph and returns web.redirectUris, the same list that
	 * setReplyUrls and updateReplyURLS change.
	 */
	static JSONArray replyUrls() throws Exception {
		return new JSONObject(EntityUtils.toString(RequestHandler.makeRequest(StandIns.graph() + "v1.0/applications/" + APP_OBJECT_ID, appToken(), "GET").getEntity()))
				.getJSONObject("web").getJSONArray("redirectUris");
	}

	/**
	 * Returns the first row's value only; the column name is pasted into the SQL as a quoted
	 * identifier.
	 */
	static Object column(String column) throws Exception {
		return rows("SELECT \"" + column + "\" FROM \"O365RestAPIDetails\"").get(0).get(0);
	}

	@Test
	void globalAdminAndMembershipAreReadFromTheDirectory() throws Exception {
		assertTrue(MSRestAPIHandler.isGlobalAdmin(new JSONObject().put("USER_NAME", ADMIN).put("PASSWORD", "Admin-pass-1")));
		assertFalse(MSRestAPIHandler.isGlobalAdmin(new JSONObject().put("USER_NAME", ALICE).put("PASSWORD", "Alice-pass-1")));
		// A wrong password throws with AADSTS50126 instead of returning false, so a failed sign-in
		// is told apart from a user who is simply not an admin.
		MSRestAPIException refused = assertThrows(MSRestAPIException.class, () -> MSRestAPIHandler.isGlobalAdmin(new JSONObject().put("USER_NAME", ALICE).put("PASSWORD", "wrong")));
		assertTrue(refused.getMessage().contains("AADSTS50126"), refused.getMessage());
		assertTrue(MSRestAPIHandler.checkGlobalAdminWithApp(account));

		JSONObject admin = new JSONObject().put("USER_NAME", ADMIN).put("PASSWORD", "Admin-pass-1");
		ArrayList<String> allStaff = new ArrayList<>(List.of("04247e5f-585d-4a25-9214-a4a58654a481"));
		// Membership is checked with the admin's credentials: ALICE is in the listed group and bob
		// is not.
		assertTrue(MSRestAPIHandler.isMemberOf(admin, ALICE, allStaff));
		assertFalse(MSRestAPIHandler.isMemberOf(admin, "bob@" + DOMAIN, allStaff));
	}

	/**
	 * An app is saved only with a reply URL of this server that is not localhost; updateReplyURLS
	 * gives it them all and records them.
	 */
	@Test
	void enteredAppIsSavedOnceItHasThisServersReplyUrls() throws Exception {
		JSONArray serverUrls = MSRestAPIHandler.getReplyURLs();
		// Picks this server's localhost URL and leaves only that one on the app, so the app holds
		// a URL of this server but none that updateAzureADApp accepts.
		String localhost = serverUrls.toList().stream().map(Object::toString).filter(url -> url.contains("://localhost:")).findFirst().get();
		setReplyUrls(localhost);
		JSONObject entered = new JSONObject().put("O365_ACCOUNT_ID", accountId).put("APPLICATION_ID", APP_ID).put("APPLICATION_SECRET", StandIns.APP_SECRET).put("APPLICATION_OBJECT_ID", APP_OBJECT_ID);
		// A copy is passed so that entered stays as built for the successful call further down.
		RestAPIException mismatch = assertThrows(RestAPIException.class, () -> MSRestAPIHandler.updateAzureADApp(new JSONObject(entered.toString())));
		// The refusal message names the last of the server's URLs, and no app properties are
		// stored for the app.
		assertTrue(mismatch.getMessage().contains(serverUrls.getString(serverUrls.length() - 1)), mismatch.getMessage());
		assertNull(column("APPLICATION_PROPERTIES"));

		// Writes every server URL to the app through Graph and records the same list in
		// APPLICATION_REPLY_URLS.
		MSRestAPIHandler.updateReplyURLS();
		assertEquals(serverUrls.toList(), replyUrls().toList());
		assertEquals(serverUrls.toList(), new JSONArray((String) column("APPLICATION_REPLY_URLS")).toList());

		// Status and REST flag are cleared first, so the assertion below shows updateAzureADApp
		// setting them itself.
		sql("UPDATE \"O365AccountConfiguration\" SET \"AZURE_AD_APP_STATUS\" = NULL, \"REST_API_AUTH_ENABLED\" = false");
		MSRestAPIHandler.updateAzureADApp(entered);
		// The stored properties are the app's own description, here carrying its displayName.
		assertEquals("Reporting app", new JSONObject((String) column("APPLICATION_PROPERTIES")).getString("displayName"));
		assertEquals(List.of("SUCCESS", true), rows("SELECT \"AZURE_AD_APP_STATUS\", \"REST_API_AUTH_ENABLED\" FROM \"O365AccountConfiguration\"").get(0));
	}

	/**
	 * VERSION 3 apps get their reply URLs through Microsoft Graph with the app's own token, and the
	 * row is left; without a token nothing changes.
	 */
	@Test
	void newerAppsGetTheirReplyUrlsThroughGraph() throws Exception {
		// VERSION 3 in EXTENDED_PROPERTIES selects the Graph path; 'kept' is a marker that shows
		// the stored column is left alone.
		sql("UPDATE \"O365RestAPIDetails\" SET \"EXTENDED_PROPERTIES\" = '{\"VERSION\":3}', \"APPLICATION_REPLY_URLS\" = 'kept'");
		setReplyUrls("https://elsewhere.example/");
		MSRestAPIHandler.updateReplyURLS();
		assertEquals(MSRestAPIHandler.getReplyURLs().toList(), replyUrls().toList());
		assertEquals("kept", column("APPLICATION_REPLY_URLS"));

		setReplyUrls("https://elsewhere.example/");
		// With a wrong secret no app token can be had, so updateReplyURLS leaves the single URL
		// set just above.
		sql("UPDATE \"O365RestAPIDetails\" SET \"APPLICATION_SECRET\" = 'wrong'");
		MSRestAPIHandler.updateReplyURLS();
		assertEquals(List.of("https://elsewhere.example/"), replyUrls().toList());
	}

	@Test
	void aFailedPatchAnswersItsErrorAndKeepsTheStoredReplyUrls() throws Exception {
		// Points the row at an object id that does not exist, so the patch is bound to fail.
		sql("UPDATE \"O365RestAPIDetails\" SET \"APPLICATION_OBJECT_ID\" = 'gone-app', \"APPLICATION_REPLY_URLS\" = 'kept'");
		JSONObject answer = MSRestAPIHandler.updateApp(new JSONObject().put("objectId", "gone-app").put("replyUrls", new JSONArray().put("https://elsewhere.example/")),
				new JSONObject().put("USER_NAME", ADMIN).put("PASSWORD", "Admin-pass-1").put("TENANT", DOMAIN));
		// updateApp hands back the error body under odata.error rather than throwing, and the
		// stored URLs stay as they were.
		assertTrue(answer.has("odata.error"), answer.toString());
		assertEquals("kept", column("APPLICATION_REPLY_URLS"));
	}

	@Test
	void consentStatusTurnsRestAccessOnAndOff() throws Exception {
		// A null status clears AZURE_AD_APP_STATUS and turns the REST flag off; Arrays.asList is
		// used because List.of rejects null elements.
		MSRestAPIHandler.azureAppAccessGranted(new JSONObject().put("O365_ACCOUNT_ID", accountId), null);
		assertEquals(java.util.Arrays.asList(null, false), rows("SELECT \"AZURE_AD_APP_STATUS\", \"REST_API_AUTH_ENABLED\" FROM \"O365AccountConfiguration\"").get(0));
		MSRestAPIHandler.azureAppAccessGranted(new JSONObject().put("O365_ACCOUNT_ID", accountId), "SUCCESS");
		assertEquals(List.of("SUCCESS", true), rows("SELECT \"AZURE_AD_APP_STATUS\", \"REST_API_AUTH_ENABLED\" FROM \"O365AccountConfiguration\"").get(0));
		// Without an O365_ACCOUNT_ID the call throws.
		assertThrows(Exception.class, () -> MSRestAPIHandler.azureAppAccessGranted(new JSONObject(), "SUCCESS"));
		// UPDATE_CONSENT counts as REST access enabled, while REQUIRE_CONSENT does not.
		assertTrue(MSRestAPIHandler.restAPIEnabled("UPDATE_CONSENT"));
		assertFalse(MSRestAPIHandler.restAPIEnabled("REQUIRE_CONSENT"));
	}

	@Test
	void permissionsComeFromTheSettingsAndAreReadBackAsScopes() throws Exception {
		// Gives the app this server's reply URLs, so the updateAzureADApp call below passes its
		// reply URL check.
		setReplyUrls(MSRestAPIHandler.getReplyURLs().toList().toArray());
		JSONObject app = MSRestAPIHandler.updateAppPermissions(accountId);
		// The requiredResourceAccess Graph returns for the app matches the handler's configured
		// permissions exactly, order included.
		assertEquals(MSRestAPIHandler.getRequiredResourceAccess().toString(), app.getJSONArray("requiredResourceAccess").toString());
		MSRestAPIHandler.updateAzureADApp(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("APPLICATION_ID", APP_ID).put("APPLICATION_SECRET", StandIns.APP_SECRET)
				.put("APPLICATION_OBJECT_ID", APP_OBJECT_ID));
		JSONObject details = MSRestAPIHandler.getRestApiCache(accountId);
		// With status SUCCESS the app's scopes are read back as these ids, in this order.
		assertEquals(List.of("df021288-bdef-4463-88db-98f22de89214", "5b567255-7703-4780-807c-7be8301ae99b", "7ab1d382-f21e-4acd-a863-ba3e13f7da61",
				"dbb9058a-0e50-45d7-ae91-66909b5d4664", "332a536c-c7ef-4017-ab91-336970924f0d"), MSRestAPIHandler.getScopesOwnedByAppication(details).getJSONArray("SCOPE").toList());
		// put changes details in place and returns it, so the same object is checked in
		// REQUIRE_CONSENT status, where no scopes are returned.
		assertNull(MSRestAPIHandler.getScopesOwnedByAppication(details.put("AZURE_AD_APP_STATUS", "REQUIRE_CONSENT")));
	}

	/**
	 * Without an app row, the status check clears the account's status and a new app is made,
	 * consented to and used; a second call keeps it.
	 */
	@Test
	void appIsCreatedWhenTheAccountHasNone() throws Exception {
		// isAzureAppPresent looks the object id up in the tenant with the account's credentials.
		assertTrue(MSRestAPIHandler.isAzureAppPresent(APP_OBJECT_ID, account));
		assertFalse(MSRestAPIHandler.isAzureAppPresent("00000000-0000-0000-0000-000000000000", account));
		sql("DELETE FROM \"O365RestAPIDetails\"");
		MSRestAPIHandler.clearRestApiCache();
		// With neither a row nor a cached entry, the status check clears the account's
		// AZURE_AD_APP_STATUS.
		MSRestAPIHandler.checkAndUpdateAppStatus();
		assertNull(rows("SELECT \"AZURE_AD_APP_STATUS\" FROM \"O365AccountConfiguration\"").get(0).get(0));

		// A new app gets its own APPLICATION_ID and a CONSENT_URL to be granted.
		JSONObject created = MSRestAPIHandler.checkAndCreateAzureADApp(accountId);
		assertTrue(created.getBoolean("IS_NEW_APP"));
		assertNotEquals(APP_ID, created.getString("APPLICATION_ID"));
		// HttpClient does not follow redirects by default, so the Location header of the consent
		// answer can be read directly.
		HttpResponse<Void> consent = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(created.getString("CONSENT_URL"))).build(), HttpResponse.BodyHandlers.discarding());
		assertTrue(consent.headers().firstValue("Location").get().contains("/AADAppGrantSuccess.do?admin_consent=True&tenant=" + StandIns.TENANT_ID));
		// The new app's stored credentials sign in, and Graph knows a service principal for it.
		assertTrue(MSRestAPIAuthentication.authenticateApp(new JSONObject().put("O365_ACCOUNT_ID", accountId)));
		assertTrue(AzureADTenantConfiguration.getServicePrincipalID(created.getString("APPLICATION_ID"), appToken(), StandIns.graph()) != null);
		JSONObject again = MSRestAPIHandler.checkAndCreateAzureADApp(accountId);
		// A second call reuses the created app: same APPLICATION_ID, and IS_NEW_APP is false.
		assertEquals(List.of(created.getString("APPLICATION_ID"), false), List.of(again.getString("APPLICATION_ID"), again.getBoolean("IS_NEW_APP")));
	}

	@Test
	void appIsAddedToADirectoryRoleOnceAndRolesAreStoredOnce() throws Exception {
		// ADD_APPLICATION_TO_DIRECTORY_ROLE set to 1 in the stored properties asks for the role
		// assignment.
		JSONObject details = new JSONObject().put("APPLICATION_NAME", "Reporting app").put("APPLICATION_OBJECT_ID", APP_OBJECT_ID).put("APPLICATION_PROPERTIES", "{\"ADD_APPLICATION_TO_DIRECTORY_ROLE\":1}");
		assertEquals(List.of("Helpdesk Administrator"), MSRestAPIHandler.checkAndAddRoleToApplicationForAccount(account, details).getJSONArray("directoryRoles").toList());
		// Calling again still gives a single role, so the assignment is not repeated.
		assertEquals(List.of("Helpdesk Administrator"), MSRestAPIHandler.checkAndAddRoleToApplicationForAccount(account, details).getJSONArray("directoryRoles").toList());

		JSONObject app = new JSONObject().put("ENVIRONMENT", "AzureCloud").put("APP_ID", APP_ID);
		assertTrue(MSRestAPIHandler.updateRoleToApplication(app, appToken(), new JSONArray().put(USER_ADMIN)));
		// A second assignment of the same role would be refused, so this passes only when it is skipped.
		assertTrue(MSRestAPIHandler.updateRoleToApplication(app, appToken(), new JSONArray().put(USER_ADMIN).put(HELPDESK)));

		sql("DELETE FROM \"O365DirectoryRoles\"");
		MSRestAPIHandler.clearDirectoryRoleCache();
		// With an empty role table and cache, a token that Graph refuses makes getDirectoryRoleId
		// fall back to returning the template id itself.
		assertEquals(USER_ADMIN, MSRestAPIHandler.getDirectoryRoleId(USER_ADMIN, "bad", accountId));
		// With a valid token the role's object id is returned and stored against its template id
		// and the account.
		Object roleId = MSRestAPIHandler.getDirectoryRoleId(USER_ADMIN, appToken(), accountId);
		assertEquals(List.of(List.of(USER_ADMIN, accountId)), rows("SELECT \"ROLE_TEMPLATE_ID\", \"O365_ACCOUNT_ID\" FROM \"O365DirectoryRoles\" WHERE \"OBJECT_ID\" = '" + roleId + "'"));
		int stored = rows("SELECT * FROM \"O365DirectoryRoles\"").size();
		MSRestAPIHandler.clearDirectoryRoleCache(accountId);
		MSRestAPIHandler.getDirectoryRoleId(HELPDESK, appToken(), accountId);
		// The count is unchanged, so resolving HELPDESK after the cache is cleared added no row;
		// the earlier lookup already stored what this one needed.
		assertEquals(stored, rows("SELECT * FROM \"O365DirectoryRoles\"").size());
	}

	/**
	 * The app row is found by account, by a verified domain of the user, or else by the user's
	 * sign-in name; addAADApp writes it only for a known tenant, adding or rewriting it.
	 */
	@Test
	void appDetailsAreLookedUpAndStoredByTenant() throws Exception {
		// By account, the row comes from the cache.
		assertEquals(APP_ID, MSRestAPIHandler.getRestApiCache(accountId).getString("APPLICATION_ID"));
		// Leaves one verified and one unverified domain, and removes any user row with the 'upn'
		// hash left by an earlier run.
		sql("DELETE FROM \"O365Domains\"", "DELETE FROM \"O365Users\" WHERE \"HASH_ID\" = 'upn'",
				"INSERT INTO \"O365Domains\" (\"O365_ACCOUNT_ID\", \"DOMAIN_NAME\", \"STATUS\") VALUES (" + accountId + ", '" + DOMAIN + "', 'Verified'), (" + accountId + ", 'brightfield.example', 'Unverified')");
		// ALICE is in the verified domain, so her row is found; a user of the unverified domain is
		// not.
		assertEquals(APP_ID, MSRestAPIHandler.getRestApiDetailsByUser(ALICE).getString("APPLICATION_ID"));
		assertNull(MSRestAPIHandler.getRestApiDetailsByUser("eve@brightfield.example"));
		sql("INSERT INTO \"O365Users\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"USER_PRINCIPAL_NAME\") VALUES ('upn', " + accountId + ", 'eve@brightfield.example')");
		// Once a user row carries that sign-in name, the lookup succeeds through the user's
		// account instead of the domain.
		assertEquals(APP_ID, MSRestAPIHandler.getRestApiDetailsByUser("eve@brightfield.example").getString("APPLICATION_ID"));

		MSRestAPIHandler.addAADApp("unknown.example", new JSONObject().put("objectId", "o").put("appId", "a"));
		// For a tenant the database does not know, nothing is written and the existing row stays.
		assertEquals(APP_ID, column("APPLICATION_ID"));
		MSRestAPIHandler.addAADApp(DOMAIN, new JSONObject().put("objectId", "o").put("appId", "a"));
		// For a known tenant the existing row is rewritten rather than a second one added.
		assertEquals(List.of(List.of("a", "o")), rows("SELECT \"APPLICATION_ID\", \"APPLICATION_OBJECT_ID\" FROM \"O365RestAPIDetails\""));
		sql("DELETE FROM \"O365RestAPIDetails\"", "DELETE FROM \"O365Users\" WHERE \"HASH_ID\" = 'upn'");
		// With no row at all, addAADApp inserts one.
		MSRestAPIHandler.addAADApp(DOMAIN, new JSONObject().put("objectId", "o2").put("appId", "a2"));
		assertEquals(List.of(List.of("a2", "o2")), rows("SELECT \"APPLICATION_ID\", \"APPLICATION_OBJECT_ID\" FROM \"O365RestAPIDetails\""));
	}
}
