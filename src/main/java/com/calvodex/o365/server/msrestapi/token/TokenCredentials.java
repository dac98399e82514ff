/*
 * Base for credentials that hold a client id, tenant and environment plus a per-resource token
 * cache. Subclasses implement getToken, and getNewToken removes the cached entry before calling
 * it. Once SetAuthorizationCode stores a code, the cache is bypassed for reads and writes.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import java.util.Hashtable;

public abstract class TokenCredentials {
	String tenant = null;

	String clientId = null;

	Environment environment = null;
	String grantType = null;

	String code = null;
	String redirect_uri = null;
	String resource = null;

	/**
	 * Keyed by resource; subclasses read it only while code is null.
	 */
	protected Hashtable<String, Token> tokens = new Hashtable<>();


	public boolean isVaild(String resource) {
		// Always reports false in authorization-code mode, so callers fetch a token.
		if(tokens.containsKey(resource) && code == null) {
			Token token = tokens.get(resource);
			return token.isValid();
		}
		return false;
	}


	protected TokenCredentials() {
		super();
	}

	public abstract String getToken(String resource) throws Exception;
	public String getNewToken(String resource) throws Exception {
		// Clears this instance's cache; AppCredential also clears its certificate credential's.
		tokens.remove(resource);
		// With the entry gone, the subclass's getToken cannot return the cached token and requests
		// a new one.
		return getToken(resource);
	}


	public TokenCredentials(String clientId, String tenant, Environment environment) {
		this.clientId = clientId;
		this.tenant = tenant;
		this.environment = environment;
	}


	public String getTenant() {
		return tenant;
	}

	public String getGrantType() {
		return grantType;
	}

	public Environment getEnvironment() {
		return environment;
	}

	/**
	 * Set request params required for getting authorization code grant type
	 * @param code
	 * @param redirect_uri
	 * @param resource
	 */
	public void SetAuthorizationCode(String code, String redirect_uri,
			String resource) {
		// No code shown here clears these fields, so the instance stays in authorization-code mode
		// afterward.
		this.code = code;
		this.redirect_uri = redirect_uri;
		this.resource = resource;
	}
}
