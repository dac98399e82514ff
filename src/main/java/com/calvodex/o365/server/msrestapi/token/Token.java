package com.calvodex.o365.server.msrestapi.token;

import org.json.JSONObject;

/**
 * An access token from a token endpoint's answer. It counts as valid until a minute before its
 * expires_in runs out, so that it does not expire on its way.
 */
public class Token {

	static final long MARGIN_MILLIS = 60000;

	private final String accessToken;
	private final long expiresAt;

	public Token(JSONObject tokenResponse) {
		accessToken = tokenResponse.getString("access_token");
		expiresAt = System.currentTimeMillis() + tokenResponse.optLong("expires_in", 3600) * 1000 - MARGIN_MILLIS;
	}

	public boolean isValid() {
		return System.currentTimeMillis() < expiresAt;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
