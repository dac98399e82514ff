/*
 * Obtains app-only access tokens per resource, caching them in the inherited tokens table unless
 * an authorization code has been set. Each request first tries the certificate-based credential
 * held in cbaAppCredential and falls back to TokenVendor.getAppToken with the client secret. That
 * certificate credential is a second TokenCredentials with its own cache, so getNewToken and
 * SetAuthorizationCode update both objects.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCredential extends TokenCredentials{
	private String clientSecret = null;
	private CBAAppCredential cbaAppCredential = null;
	static final Logger 		LOGGER = Logger.getLogger("O365Logger");

	private AppCredential() {
	}

	public AppCredential(JSONObject appDetails) {
		// APPLICATION_ID is preferred over CLIENT_ID, and O365_ACCOUNT becomes the tenant;
		// getString makes APPLICATION_SECRET mandatory by throwing JSONException when it is
		// absent.
		this(appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID")), appDetails.getString("APPLICATION_SECRET"), appDetails.optString("O365_ACCOUNT"),
				Environment.getEnvironmentName(
						appDetails.optString("AZURE_ENVIRONMENT", "DEFAULT_AZURE_ENVIRONMENT")));
		// Built from the same JSON, so both credentials share the client id, tenant and
		// environment.
		cbaAppCredential = new CBAAppCredential(appDetails);
	}

	public AppCredential(String clientId, String clientSecret, String tenant) {
		this(clientId, clientSecret, tenant, Environment.azure);
	}

	public AppCredential(String clientId, String clientSecret, String tenant, Environment environment) {
		super(clientId, tenant, environment);
		this.clientSecret = clientSecret;
		this.grantType = "client_credentials";
	}

	@Override
	public String getToken(String resource) throws Exception {
		// With an authorization code set, the cache is skipped and a token is fetched for that
		// code.
		if(tokens.containsKey(resource) && code == null) {
			Token token = tokens.get(resource);
			if(token.isValid()) {
				return token.getAccessToken();
			}
		}

		String authToken = null;
		RestAPIException certBasedException = null;
		try {
			// A RestAPIException from the certificate path, including CERTIFICATE_IS_MISSING, is
			// kept so the secret fallback still runs; other exception types propagate immediately.
			authToken=cbaAppCredential.getToken(resource);
		} catch (RestAPIException e) {
			LOGGER.log(Level.FINE, "Error while getting Cert based auth token..");
			certBasedException = e;
		}
		if(authToken == null) { //cert based auth is failed...
			Token token = TokenVendor.getAppToken(this, resource);
			LOGGER.log(Level.FINE, "Using client secret based auth token..");
			if(token != null) {
				// Tokens obtained for an authorization code are not cached.
				if(code == null){
					tokens.put(resource, token);
				}
				authToken = token.getAccessToken();
			}
		}
		// The certificate error is rethrown in preference to a generic one, since it may carry
		// Azure AD's error_description.
		if(authToken == null && certBasedException != null){ //both cert based auth and client sec based auth failed..so throwing the error for cert based auth.
			LOGGER.log(Level.FINE, "Unable to get client secret based auth token..");
			throw certBasedException;
		}
		// Reached when both attempts return no token and the certificate path raised nothing.
		if(authToken == null){
			throw new Exception("App token could not be acquired");
		}
		return authToken;
	}

	@Override
	public String getNewToken(String resource) throws Exception {
		// The certificate credential's cached entry must go too, or the next getToken would return
		// it again.
		cbaAppCredential.tokens.remove(resource);
		return super.getNewToken(resource);
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public CBAAppCredential getCbaAppCredential() {
		return cbaAppCredential;
	}


	/**
	 * @see com.calvodex.o365.server.msrestapi.token.TokenCredentials#SetAuthorizationCode(String, String, String)
	 */
	@Override
	public void SetAuthorizationCode(String code, String redirect_uri,	String resource) {
		super.SetAuthorizationCode(code, redirect_uri, resource);
		// Keeps both credentials in the same authorization-code mode.
		this.cbaAppCredential.SetAuthorizationCode(code, redirect_uri, resource);
	}

}
