/*
 * Tests the customizable option files behind CustomOptionsHandler: listing, reading, saving and
 * schema checks, both over the HTTP front and by direct calls. A save validates the text against
 * the file's schema and writes only valid content. It then reloads what depends on that file at
 * once: the execution policy and profile-job flag, the admin's credential, the cloud endpoints and
 * the app settings. The tests share one database and the setup from StandIns, so each restores its
 * file in finally (empty, or the saved original) and later tests see the defaults.
 */
package com.calvodex.o365.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.admin.CustomOptionsHandler.CustomOptionFiles;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.profiles.ProfileJob;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CustomOptionsHandlerTest {

	@Test
	void executionPolicyIsListedReadSavedAndReloadedThroughTheFront() throws Exception {
		StandIns.graph();
		// Deleting the file and clearing the cached content means no policy is saved, which is why
		// getFileContent(1) says the file will be created.
		Files.deleteIfExists(Paths.get(CustomOptionFiles.getCustomizableFilePath(1)));
		CustomOptionsHandler.resetStaticContent(1, "");
		Server server = O365Server.startHttp(0);
		try {
			String api = "http://127.0.0.1:" + server.getURI().getPort() + "/api/CustomOptionsHandler/";
			JSONArray files = new JSONArray(post(api + "getFiles", "[]"));
			assertEquals(7, files.length());
			assertEquals("{\"FILE_ID\":7,\"FILE_NAME\":\"UserUAPatterns.json\"}", files.getJSONObject(6).toString());
			assertEquals("{\"eSTATUS\":\"File does not exist. It will be created on saving the content\"}", post(api + "getFileContent", "[1]"));
			assertFalse(ProfileJob.getShowJob());

			String policy = "{\"REST_API_CONNECTION_TIMEOUT\":5,\"SHOW_PROFILE_JOB\":true}";
			// The text starts with a // line; the file on disk must equal the policy alone, and
			// the new timeout and profile-job flag must take effect without a restart.
			assertEquals("{\"sSTATUS\":\"File saved successfully!\"}", post(api + "saveFileContent", new JSONArray().put(1).put("// shorter timeout\n" + policy).toString()));
			assertEquals(new JSONObject(policy).toMap(), new JSONObject(Files.readString(Paths.get(CustomOptionFiles.getCustomizableFilePath(1)))).toMap());
			assertEquals(5, ProductHandler.getExecutionPolicy().getInt("REST_API_CONNECTION_TIMEOUT"));
			assertTrue(ProfileJob.getShowJob());
			assertEquals(new JSONObject(policy).toMap(), new JSONObject(new JSONObject(post(api + "getFileContent", "[1]")).getJSONObject("CONTENT").getString("DATA")).toMap());

			// A string where a number is required is refused with the key named, and the file
			// still holds 5, so a refused save writes nothing.
			String refused = post(api + "saveFileContent", "[1,\"{\\\"REST_API_CONNECTION_TIMEOUT\\\":\\\"five\\\"}\"]");
			assertTrue(new JSONObject(refused).getString("eSTATUS").contains("REST_API_CONNECTION_TIMEOUT"), refused);
			assertEquals(5, new JSONObject(Files.readString(Paths.get(CustomOptionFiles.getCustomizableFilePath(1)))).getInt("REST_API_CONNECTION_TIMEOUT"));
			assertTrue(new JSONObject(post(api + "saveFileContent", "[1,\"{\"]")).getString("eSTATUS").startsWith("Invalid JSON Format: "));
		} finally {
			server.stop();
			// The empty save restores the default policy, so the profile job is hidden again in
			// the check after the block.
			CustomOptionsHandler.saveFileContent(1, "");
		}
		assertFalse(ProfileJob.getShowJob());
	}

	@Test
	void anExecutionPolicySaveBuildsTheAdminsCredentialAgainUnderTheNewPolicy() throws Exception {
		long accountId = StandIns.account();
		try {
			// No WHERE clause, so the certificate goes on every app row; 'MIIC' is only compared
			// back, not parsed.
			TestDatabase.sql("UPDATE \"O365RestAPIDetails\" SET \"APPLICATION_CERTIFICATE\" = 'MIIC', \"APPLICATION_CERTIFICATE_PWD\" = 'changeit'");
			CustomOptionsHandler.saveFileContent(1, "");
			// Under the default policy the credential has no CERTIFICATE_BASE64 even though a
			// certificate is stored.
			assertFalse(Office365Handler.getCredential(accountId).getCreds().containsKey("CERTIFICATE_BASE64"));
			// Saving a policy with SUPPORT_CERT_AUTH_FOR_EXO true must build the credential again,
			// and it now carries the stored certificate.
			CustomOptionsHandler.saveFileContent(1, "{\"SUPPORT_CERT_AUTH_FOR_EXO\":true}");
			assertEquals("MIIC", Office365Handler.getCredential(accountId).getCreds().get("CERTIFICATE_BASE64"));
		} finally {
			TestDatabase.sql("UPDATE \"O365RestAPIDetails\" SET \"APPLICATION_CERTIFICATE\" = null");
			CustomOptionsHandler.saveFileContent(1, "");
		}
	}

	@Test
	void cloudEndpointsFollowASave() throws Exception {
		JSONObject account = new JSONObject().put("O365_ACCOUNT_ID", StandIns.account());
		// The current endpoints text is kept so finally can write it back unchanged.
		String endpoints = Files.readString(Paths.get(CustomOptionFiles.getCustomizableFilePath(2)));
		try {
			// Nothing listens on port 1, so the domains call must fail; this shows the saved
			// endpoints are used at once, and the loaded GRAPH_ENDPOINT has no trailing slash.
			assertEquals("{\"sSTATUS\":\"File saved successfully!\"}", CustomOptionsHandler.saveFileContent(2, endpoints.replace(StandIns.graph(), "https://127.0.0.1:1/graph/")).toString());
			assertThrows(Exception.class, () -> MSRestAPIHandler.getDomains(account, true));
			assertEquals("https://127.0.0.1:1/graph", MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject("AzureCloud").getString("GRAPH_ENDPOINT"));
		} finally {
			CustomOptionsHandler.saveFileContent(2, endpoints);
		}
		// Once the original endpoints are written back, the call succeeds again and finds the
		// tenant's two domains.
		assertEquals(2, MSRestAPIHandler.getDomains(account, false).length());
	}

	@Test
	void appSettingsSaveIsReadAndAnEmptySaveGoesBackToTheShippedFile() throws Exception {
		StandIns.graph();
		try {
			assertEquals("{\"sSTATUS\":\"File saved successfully!\"}", CustomOptionsHandler.saveFileContent(3, "{\"client_id\":\"c1\",\"app_scope_names\":{\"x\":\"X.Read\"}}").toString());
			assertEquals("X.Read", AzureADTenantConfiguration.getConfigProps().getJSONObject("app_scope_names").getString("x"));
		} finally {
			CustomOptionsHandler.saveFileContent(3, "");
		}
		// After an empty save the file reads as IS_EMPTY, and the app config falls back to
		// settings that include app_scope_and_roles.
		assertEquals("{\"CONTENT\":{\"IS_EMPTY\":true}}", CustomOptionsHandler.getFileContent(3).toString());
		assertTrue(AzureADTenantConfiguration.getConfigProps().has("app_scope_and_roles"));
	}

	/**
	 * The schema dialect of the files: regex keys, keys without a schema, required, enum, strict
	 * dates, unique keys at the root and on a property, number and boolean types.
	 */
	@Test
	void contentIsCheckedAgainstItsFilesSchema() throws Exception {
		// The REPORT.Mailbox key is matched by a key pattern under EXO_MAX_SESSIONS, and UNLISTED
		// passes because GLOBAL_DATA has no schema for its keys.
		assertValid(1, "{\"EXO_MAX_SESSIONS\":{\"REPORT.Mailbox\":2},\"GLOBAL_DATA\":{\"UNLISTED\":\"any\"}}");
		// Error paths join nested keys with dots and give the rule that failed.
		assertError(1, "{\"EXO_MAX_SESSIONS\":{\"REPORT.Mailbox\":\"2\"}}", "EXO_MAX_SESSIONS.REPORT.Mailbox: must be of type number");
		assertError(1, "{\"SHOW_PROFILE_JOB\":\"true\"}", "SHOW_PROFILE_JOB: must be of type boolean");
		assertValid(2, "{\"AzureCloud\":{\"_comment\":\"x\",\"SHAREPOINT_ENDPOINT\":\"https://h/{0}/\"}}");
		assertValid(4, "[{\"MODULE\":\"REPORT\",\"MAX_LIMIT_12\":3},{\"MODULE\":\"AUDIT\"}]");
		assertError(4, "[{\"MODULE\":\"REPORT\",\"MAX_LIMIT_12\":\"3\"}]", "[0].MAX_LIMIT_12: must be of type number");
		assertError(4, "[{\"MAX_LIMIT\":2}]", "[0]: required key MODULE is missing");
		// File 4 must be an array, so an object fails while parsing, before any schema check, with
		// the parser's message after the prefix.
		assertError(4, "{\"MODULE\":\"REPORT\"}", "Invalid JSON Format: A JSONArray text must start with '['");
		// 2024-02-29 is a real leap day, and the two items differ in TENANT_NAME, so they count as
		// unique.
		assertValid(5, "{\"GENERATE_PROFILES\":[{\"PROFILE_NAME\":\"MAILBOX\",\"START_TIME\":\"2024-02-29 10:00:00\"},{\"PROFILE_NAME\":\"MAILBOX\",\"TENANT_NAME\":\"t2\"}]}");
		// 2023 has no February 29, so the strict date check refuses it.
		assertError(5, "{\"GENERATE_PROFILES\":[{\"PROFILE_NAME\":\"MAILBOX\",\"END_TIME\":\"2023-02-29 10:00:00\"}]}",
				"GENERATE_PROFILES[0].END_TIME: must be a date of the form yyyy-MM-dd HH:mm:ss");
		assertError(5, "{\"GENERATE_PROFILES\":[{\"PROFILE_NAME\":\"MAILBOX\",\"START_TIME\":\"2024-02-20 10:00:00 UTC\"}]}",
				"GENERATE_PROFILES[0].START_TIME: must be a date of the form yyyy-MM-dd HH:mm:ss");
		// Uniqueness covers PROFILE_NAME and TENANT_NAME together, and the error points at the
		// second item, index 1.
		assertError(5, "{\"GENERATE_PROFILES\":[{\"PROFILE_NAME\":\"MAILBOX\",\"TENANT_NAME\":\"t\"},{\"PROFILE_NAME\":\"MAILBOX\",\"TENANT_NAME\":\"t\"}]}",
				"GENERATE_PROFILES[1]: another item has the same PROFILE_NAME, TENANT_NAME");
		assertEquals("{\"A\":\"https://h/\",\"B\":1}", CustomOptionsHandler.removeCommentLines("{\n  // note\n\t\"A\":\"https://h/\",\n\"B\":1}"));
	}

	/**
	 * What a save gives for the session and profile files: the item, key and rule at fault, and no
	 * file.
	 */
	@Test
	void sessionAndProfileFilesRefuseDuplicatesUnknownModulesAndLooseDates() throws Exception {
		StandIns.graph();
		Files.deleteIfExists(Paths.get(CustomOptionFiles.getCustomizableFilePath(4)));
		// The duplicate is reported at the second item, [1], with no file written.
		assertEquals("[1]: another item has the same MODULE", CustomOptionsHandler.saveFileContent(4, "[{\"MODULE\":\"REPORT\"},{\"MODULE\":\"REPORT\"}]").getString("eSTATUS"));
		// The enum error lists the allowed modules.
		assertTrue(CustomOptionsHandler.saveFileContent(4, "[{\"MODULE\":\"SALES\"}]").getString("eSTATUS").startsWith("[0].MODULE: must be one of AUDIT, REPORT"));
		assertFalse(Files.exists(Paths.get(CustomOptionFiles.getCustomizableFilePath(4))));
		assertEquals("GENERATE_PROFILES[0].START_TIME: must be a date of the form yyyy-MM-dd HH:mm:ss",
				CustomOptionsHandler.saveFileContent(5, "{\"GENERATE_PROFILES\":[{\"PROFILE_NAME\":\"MAILBOX\",\"START_TIME\":\"yesterday\"}]}").getString("eSTATUS"));
	}

	/**
	 * The failure message is the whole validation result, so it shows the error.
	 */
	static void assertValid(int fileId, String data) {
		JSONObject result = CustomOptionsHandler.validateJSON(fileId, data);
		assertTrue(result.getBoolean("isValid"), result.toString());
	}

	static void assertError(int fileId, String data, String error) {
		assertEquals(error, CustomOptionsHandler.validateJSON(fileId, data).getString("error"));
	}

	/**
	 * The status is checked first, with the body as the message, so a handler failure shows its
	 * own text.
	 */
	static String post(String url, String body) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}
