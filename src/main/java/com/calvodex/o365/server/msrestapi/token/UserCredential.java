package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tokens of a user by name and password (the resource owner password grant), for a client id.
 */
public class UserCredential extends TokenCredentials {

	private final String userName;
	private final String password;

	/**
	 * details holds USER_NAME, PASSWORD, and the tenant as O365_ACCOUNT (else the user's domain)
	 * and the cloud as AZURE_ENVIRONMENT.
	 */
	public UserCredential(JSONObject details, String clientId) {
		super(clientId, details.optString("O365_ACCOUNT", details.getString("USER_NAME").substring(details.getString("USER_NAME").indexOf('@') + 1)),
				Environment.getEnvironmentName(details.optString("AZURE_ENVIRONMENT", "AzureCloud")));
		this.userName = details.getString("USER_NAME");
		this.password = details.optString("PASSWORD", null);
		this.grantType = "password";
	}

	@Override
	public String getToken(String resource) throws Exception {
		Token token = tokens.get(resource);
		if (token != null && token.isValid()) {
			return token.getAccessToken();
		}
		Map<String, String> form = new LinkedHashMap<>();
		form.put("client_id", clientId);
		form.put("username", userName);
		form.put("password", password);
		TokenVendor.addGrant(form, resource, null, null, grantType);
		JSONObject answer = TokenVendor.post(environment, tenant, form);
		if (!answer.has("access_token")) {
			throw new RestAPIException(-1, answer.optString("error_description", answer.optString("ERROR_MSG", null)), null);
		}
		token = new Token(answer);
		tokens.put(resource, token);
		return token.getAccessToken();
	}
}
