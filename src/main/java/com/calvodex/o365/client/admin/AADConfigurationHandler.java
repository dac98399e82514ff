package com.calvodex.o365.client.admin;

import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;

import java.security.Key;

import javax.crypto.KeyGenerator;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The browser side of the Azure AD sign-in: how this server is reached, and the reply URL and
 * state it hands to Azure AD.
 */
public class AADConfigurationHandler {

	/**
	 * The key the sign-in states of this server's run are encrypted with.
	 */
	private static Key stateKey;

	/**
	 * SCHEME and HOST the browser used, as a reverse proxy forwards them (X-Forwarded-Proto,
	 * X-Forwarded-Host), else as the request came.
	 */
	public static JSONObject checkAndGetReverseProxyRequestDetails(HttpServletRequest request) {
		String scheme = request.getHeader("X-Forwarded-Proto");
		String host = request.getHeader("X-Forwarded-Host");
		return new JSONObject().put("SCHEME", scheme != null ? scheme : request.getScheme()).put("HOST", host != null ? host.replaceAll(":\\d+$", "") : request.getServerName());
	}

	public static synchronized String getEncryptedState(String state) throws Exception {
		if (stateKey == null) {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(128);
			stateKey = keyGenerator.generateKey();
		}
		return MSRestAPIAuthentication.encryptState(state, stateKey);
	}

	/**
	 * The sign-in reply URL (/webclient/VerifyUser) on the address the browser used. The same
	 * path serves every app version.
	 */
	public static String getPreferredReplyURL(HttpServletRequest request, int version) {
		JSONObject details = checkAndGetReverseProxyRequestDetails(request);
		return details.getString("SCHEME") + "://" + details.getString("HOST") + ":" + request.getServerPort() + "/webclient/VerifyUser";
	}
}
