package com.calvodex.o365.server.msrestapi;

import static com.calvodex.o365.server.StandIns.ALICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MSRestAPIAuthenticationTest {

	@Test
	void appCredentialTestGetsATokenBySecretAndByCertificateAndReportsARefusal() throws Exception {
		long accountId = StandIns.account();
		JSONObject details = new JSONObject().put("O365_ACCOUNT_ID", accountId);
		assertTrue(MSRestAPIAuthentication.authenticateApp(details));
		assertTrue(details.getString("AUTH_TOKEN").split("\\.").length == 3);

		try {
			TestDatabase.sql("UPDATE \"O365RestAPIDetails\" SET \"APPLICATION_SECRET\" = 'wrong', \"APPLICATION_CERTIFICATE\" = '" + StandIns.appCertificate
					+ "', \"APPLICATION_CERTIFICATE_PWD\" = 'changeit'");
			MSRestAPIException refused = assertThrows(MSRestAPIException.class, () -> MSRestAPIAuthentication.authenticateApp(details));
			assertTrue(refused.getMessage().contains("AADSTS7000215: Invalid client secret provided."), refused.getMessage());

			MSRestAPIHandler.clearRestApiCache();
			CredentialManager.clearAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
			String token = MSRestAPIAuthentication.getAppCredential(accountId, null, true).getToken(StandIns.graph());
			JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1])));
			assertEquals(StandIns.APP_ID, claims.getString("appid"));
		} finally {
			TestDatabase.sql("UPDATE \"O365RestAPIDetails\" SET \"APPLICATION_SECRET\" = '" + StandIns.APP_SECRET + "', \"APPLICATION_CERTIFICATE\" = null");
			MSRestAPIHandler.clearRestApiCache();
			CredentialManager.clearAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
		}
	}

	@Test
	void userCredentialTestAcceptsThePasswordAndReportsAWrongOne() throws Exception {
		StandIns.account();
		assertTrue(MSRestAPIAuthentication.authenticateUser(new JSONObject().put("USER_NAME", ALICE).put("PASSWORD", "Alice-pass-1"), null));
		MSRestAPIException refused = assertThrows(MSRestAPIException.class,
				() -> MSRestAPIAuthentication.authenticateUser(new JSONObject().put("USER_NAME", ALICE).put("PASSWORD", "wrong"), null));
		assertTrue(refused.getMessage().contains("AADSTS50126: Error validating credentials due to invalid username or password."), refused.getMessage());
	}
}
