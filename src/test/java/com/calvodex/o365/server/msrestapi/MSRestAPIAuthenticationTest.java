/*
 * Tests MSRestAPIAuthentication: app sign-in by secret and by certificate, the whole browser
 * sign-in through O365Server's HTTP front, and user sign-in by password. The tests use the account
 * and app row from StandIns and put back what they change in finally blocks. They clear both the
 * handler cache and CredentialManager's credential so that later lookups read the restored row.
 * post sends a JSON array of arguments to a front endpoint and returns the raw answer, which the
 * test parses as JSON where needed.
 */
package com.calvodex.o365.server.msrestapi;

import static com.calvodex.o365.server.StandIns.ALICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MSRestAPIAuthenticationTest {

	@Test
	void appCredentialTestGetsATokenBySecretAndByCertificateAndReportsARefusal() throws Exception {
		long accountId = StandIns.account();
		JSONObject details = new JSONObject().put("O365_ACCOUNT_ID", accountId);
		// On success the token is stored in AUTH_TOKEN of the object passed in; three
		// dot-separated parts is the JWT form.
		assertTrue(MSRestAPIAuthentication.authenticateApp(details));
		assertTrue(details.getString("AUTH_TOKEN").split("\\.").length == 3);

		try {
			// Makes the secret wrong and adds a certificate with its password, while
			// authenticateApp is still expected to fail on the secret.
			TestDatabase.sql("UPDATE \"O365RestAPIDetails\" SET \"APPLICATION_SECRET\" = 'wrong', \"APPLICATION_CERTIFICATE\" = '" + StandIns.appCertificate
					+ "', \"APPLICATION_CERTIFICATE_PWD\" = 'changeit'");
			MSRestAPIException refused = assertThrows(MSRestAPIException.class, () -> MSRestAPIAuthentication.authenticateApp(details));
			assertTrue(refused.getMessage().contains("AADSTS7000215: Invalid client secret provided."), refused.getMessage());

			MSRestAPIHandler.clearRestApiCache();
			// Both caches are cleared, so the credential is rebuilt from the changed row.
			CredentialManager.clearAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
			String token = MSRestAPIAuthentication.getAppCredential(accountId, null, true).getToken(StandIns.graph());
			JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1])));
			// The token carries the app's id in its payload, the second JWT segment, although the
			// secret is wrong.
			assertEquals(StandIns.APP_ID, claims.getString("appid"));
		} finally {
			// Restores the secret and removes the certificate even when an assertion above fails.
			TestDatabase.sql("UPDATE \"O365RestAPIDetails\" SET \"APPLICATION_SECRET\" = '" + StandIns.APP_SECRET + "', \"APPLICATION_CERTIFICATE\" = null");
			MSRestAPIHandler.clearRestApiCache();
			CredentialManager.clearAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
		}
	}

	/**
	 * Through the front, with the browser's session: the sign-in URL (its state and reply URL by
	 * app version and by the host the browser used), the stand-in's answer, and the signed-in
	 * user's profile for the one-time code.
	 */
	@Test
	void azureADSignInGivesTheUsersProfile() throws Exception {
		long accountId = StandIns.account();
		String currentUrl = "http://localhost:8365/webclient/VerifyUser";
		// Makes the page URL the app's only reply URL.
		AzureADAppTest.setReplyUrls(currentUrl);
		// One verified domain, so the lookup by ALICE finds the row; VERSION 3 selects the v2.0
		// sign-in flow.
		TestDatabase.sql("DELETE FROM \"O365Domains\"", "INSERT INTO \"O365Domains\" (\"O365_ACCOUNT_ID\", \"DOMAIN_NAME\", \"STATUS\") VALUES (" + accountId + ", '" + StandIns.DOMAIN + "', 'Verified')",
				"UPDATE \"O365RestAPIDetails\" SET \"EXTENDED_PROPERTIES\" = '{\"VERSION\":3}'");
		MSRestAPIHandler.clearRestApiCache();
		// Port 0 lets Jetty pick a free port, read back from server.getURI().
		Server server = O365Server.startHttp(0);
		try {
			// The cookie handler keeps one session across every call, as a browser would.
			HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			String front = "http://localhost:" + server.getURI().getPort() + "/api/MSRestAPI";
			String details = post(browser, front + "Handler/getRestApiDetailsByUser", "[\"" + ALICE + "\"]").body();
			// The answer is a JSON string; wrapping it in brackets parses it as a one-element
			// array to take off the quotes.
			String login = new JSONArray("[" + post(browser, front + "Authentication/getAADLoginURL", "[\"" + ALICE + "\"," + details + ",\"" + currentUrl + "\"]").body() + "]").getString(0);
			assertTrue(login.contains("/oauth2/v2.0/authorize?") && login.contains("&redirect_uri=" + URLEncoder.encode(currentUrl, "UTF-8")), login);
			// Pulls the state parameter out of the URL; on the VERSION 3 path with the same host
			// it is a plain UUID.
			String state = login.replaceAll(".*&state=([^&]*).*", "$1");
			assertTrue(state.matches(UUID_PATTERN), state);
			String back = browser.send(HttpRequest.newBuilder(URI.create(login)).build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get();
			// The redirect back carries a code and the very state that was sent.
			assertTrue(back.startsWith(currentUrl + "?code=") && back.endsWith("&state=" + state), back);
			assertEquals("true", post(browser, front + "Authentication/isAuthenticationSuccessful", "[\"" + back + "\"]").body());
			// An answer holding an error instead of a code is reported as a failed sign-in.
			assertEquals("false", post(browser, front + "Authentication/isAuthenticationSuccessful", "[\"" + currentUrl + "?error=access_denied\"]").body());

			String userData = "[\"" + back.replaceAll(".*code=([^&]*).*", "$1") + "\",\"" + currentUrl + "\"," + details + "]";
			assertEquals(ALICE, new JSONObject(post(browser, front + "Authentication/getLoginUserData", userData).body()).getString("userPrincipalName"));
			// The same code used a second time gives a server error, so each code serves one
			// profile fetch.
			assertEquals(500, post(browser, front + "Authentication/getLoginUserData", userData).statusCode());
			String elsewhere = new JSONArray("[" + post(browser, front + "Authentication/getAADLoginURL", "[\"" + ALICE + "\"," + details + ",\"" + currentUrl + "2\"]").body() + "]").getString(0);
			// A reply URL not registered on the app gets a page with AADSTS50011.
			assertTrue(browser.send(HttpRequest.newBuilder(URI.create(elsewhere)).build(), HttpResponse.BodyHandlers.ofString()).body().contains("AADSTS50011"));

			String key = "\"MDEyMzQ1Njc4OWFiY2RlZg==\"";
			String encrypted = post(browser, front + "Authentication/encryptState", "[\"a state\"," + key + "]").body();
			// decryptState with the same key gives back the text that encryptState was given.
			assertEquals("\"a state\"", post(browser, front + "Authentication/decryptState", "[" + encrypted + "," + key + "]").body());

			String viaAddress = new JSONArray("[" + post(browser, front.replace("localhost", "127.0.0.1") + "Authentication/getAADLoginURL", "[\"" + ALICE + "\"," + details + ",\"" + currentUrl + "\"]").body() + "]").getString(0);
			assertTrue(viaAddress.contains("&redirect_uri=" + URLEncoder.encode("http://127.0.0.1:" + server.getURI().getPort() + "/webclient/VerifyUser", "UTF-8")), viaAddress);
			assertFalse(viaAddress.replaceAll(".*&state=([^&]*).*", "$1").matches(UUID_PATTERN), viaAddress);

			// Without VERSION the older authorize endpoint is used with response_type code
			// id_token, and its page posts an id_token form field.
			TestDatabase.sql("UPDATE \"O365RestAPIDetails\" SET \"EXTENDED_PROPERTIES\" = NULL");
			MSRestAPIHandler.clearRestApiCache();
			details = post(browser, front + "Handler/getRestApiDetailsByUser", "[\"" + ALICE + "\"]").body();
			String first = new JSONArray("[" + post(browser, front + "Authentication/getAADLoginURL", "[\"" + ALICE + "\"," + details + ",\"" + currentUrl + "\"]").body() + "]").getString(0);
			assertTrue(first.contains("/oauth2/authorize?response_type=code%20id_token") && !first.replaceAll(".*&state=([^&]*).*", "$1").matches(UUID_PATTERN), first);
			assertTrue(browser.send(HttpRequest.newBuilder(URI.create(first)).build(), HttpResponse.BodyHandlers.ofString()).body().contains("name=\"id_token\""));
		} finally {
			// Stops the server and clears VERSION again, even when an assertion above fails.
			server.stop();
			TestDatabase.sql("UPDATE \"O365RestAPIDetails\" SET \"EXTENDED_PROPERTIES\" = NULL");
			MSRestAPIHandler.clearRestApiCache();
		}
	}

	/**
	 * A lowercase hex UUID in 8-4-4-4-12 form.
	 */
	static final String UUID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

	/**
	 * Posts the body as given and returns the answer as a string whatever its status.
	 */
	static HttpResponse<String> post(HttpClient client, String url, String body) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void userCredentialTestAcceptsThePasswordAndReportsAWrongOne() throws Exception {
		StandIns.account();
		// The second argument is null in both calls; the wrong password throws rather than
		// returning false.
		assertTrue(MSRestAPIAuthentication.authenticateUser(new JSONObject().put("USER_NAME", ALICE).put("PASSWORD", "Alice-pass-1"), null));
		MSRestAPIException refused = assertThrows(MSRestAPIException.class,
				() -> MSRestAPIAuthentication.authenticateUser(new JSONObject().put("USER_NAME", ALICE).put("PASSWORD", "wrong"), null));
		assertTrue(refused.getMessage().contains("AADSTS50126: Error validating credentials due to invalid username or password."), refused.getMessage());
	}
}
