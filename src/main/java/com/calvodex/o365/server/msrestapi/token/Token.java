package com.calvodex.o365.server.msrestapi.token;

import org.json.JSONObject;

/**
 * An access token from a token endpoint's answer, valid until its expires_in runs out.
 */
public class Token {

	private final String accessToken;
	private final long expiresAt;

	public Token(JSONObject tokenResponse) {
		accessToken = tokenResponse.getString("access_token");
		expiresAt = System.currentTimeMillis() + tokenResponse.optLong("expires_in", 3600) * 1000;
	}

	public boolean isValid() {
		return System.currentTimeMillis() < expiresAt;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
