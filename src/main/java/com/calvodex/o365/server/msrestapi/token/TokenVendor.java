package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Gets tokens from the cloud's v2.0 token endpoint of a tenant. The answers are the endpoint's
 * JSON: access_token, or error and error_description; when the endpoint cannot be reached,
 * ERROR_CODE and ERROR_MSG.
 */
public class TokenVendor {

	private static final OkHttpClient CLIENT = new OkHttpClient();

	/**
	 * A token by the app's client secret, or by the authorization code set on it; null when the
	 * endpoint refuses.
	 */
	public static Token getAppToken(AppCredential credential, String resource) {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("client_id", credential.getClientId());
		form.put("client_secret", credential.getClientSecret());
		addGrant(form, resource, credential.code, credential.redirect_uri, credential.code != null ? "authorization_code" : credential.getGrantType());
		JSONObject answer = post(credential.getEnvironment(), credential.getTenant(), form);
		if (answer.has("access_token")) {
			return new Token(answer);
		}
		AppCredential.LOGGER.log(Level.INFO, "App token refused: " + answer);
		return null;
	}

	public static JSONObject getAppToken(String tenant, String clientId, String secret, String resource, String environmentName) {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("client_id", clientId);
		form.put("client_secret", secret);
		addGrant(form, resource, null, null, "client_credentials");
		return post(Environment.getEnvironmentName(environmentName), tenant, form);
	}

	/**
	 * A token by a signed client assertion; grantType null means client_credentials.
	 */
	public static JSONObject getAzureADAppCertToken(String tenant, String clientId, String clientAssertion, String environmentName, String resource, String grantType) {
		return getAzureADAppCertTokenByAuthCode(tenant, clientId, clientAssertion, environmentName, resource, null, null, grantType);
	}

	public static JSONObject getAzureADAppCertTokenByAuthCode(String tenant, String clientId, String clientAssertion, String environmentName, String resource, String code, String redirectUri, String grantType) {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("client_id", clientId);
		form.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
		form.put("client_assertion", clientAssertion);
		addGrant(form, resource, code, redirectUri, grantType == null ? "client_credentials" : grantType);
		return post(Environment.getEnvironmentName(environmentName), tenant, form);
	}

	/**
	 * A resource URL asks for all the app's permissions on it (resource/.default); any other
	 * value, such as openid, is a scope as it is.
	 */
	static String scope(String resource) {
		return resource.startsWith("https://") || resource.startsWith("http://") ? resource.replaceAll("/+$", "") + "/.default" : resource;
	}

	static void addGrant(Map<String, String> form, String resource, String code, String redirectUri, String grantType) {
		form.put("grant_type", grantType);
		form.put("scope", scope(resource));
		if (code != null) {
			form.put("code", code);
			form.put("redirect_uri", redirectUri);
		}
	}

	static JSONObject post(Environment environment, String tenant, Map<String, String> form) {
		FormBody.Builder body = new FormBody.Builder();
		form.forEach((name, value) -> {
			if (value != null) {
				body.add(name, value);
			}
		});
		Request request = new Request.Builder().url(environment.loginUrl() + tenant + "/oauth2/v2.0/token").post(body.build()).build();
		try (Response response = CLIENT.newCall(request).execute()) {
			return new JSONObject(response.body().string());
		} catch (IOException | RuntimeException e) {
			AppCredential.LOGGER.log(Level.INFO, "Token endpoint of " + tenant + " not reached", e);
			return new JSONObject().put("ERROR_CODE", -1).put("ERROR_MSG", String.valueOf(e.getMessage()));
		}
	}
}
