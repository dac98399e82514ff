package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Gets tokens from the cloud's v2.0 token endpoint of a tenant. The answers are the endpoint's
 * JSON: access_token, or error and error_description with ERROR_CODE (the AADSTS number) and
 * ERROR_MSG (its i18n key); when the endpoint cannot be reached, ERROR_CODE -1 and ERROR_MSG the
 * failure.
 */
public class TokenVendor {

	private static final OkHttpClient CLIENT = new OkHttpClient();

	private static final Pattern AADSTS = Pattern.compile("AADSTS(\\d+)");

	/**
	 * The i18n keys of the sign-in failures the product tells apart, by AADSTS number.
	 */
	private static final Map<Integer, String> ERROR_KEYS = Map.of(50126, "o365.ts.sign_in.wrong_credentials", 50034, "o365.ts.sign_in.user_not_found",
			50057, "o365.ts.sign_in.account_disabled", 50076, "o365.ts.sign_in.mfa_required", 50079, "o365.ts.sign_in.mfa_required",
			7000215, "o365.ts.sign_in.invalid_client_secret", 700016, "o365.ts.sign_in.app_not_found", 90002, "o365.ts.sign_in.tenant_not_found",
			700027, "o365.ts.sign_in.invalid_certificate");

	/**
	 * The AADSTS number in a sign-in error's text; -1 when it has none.
	 */
	public static int getErrorCode(String errorText) {
		Matcher matcher = AADSTS.matcher(String.valueOf(errorText));
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
	}

	public static String getErrorKey(int aadstsCode) {
		return ERROR_KEYS.getOrDefault(aadstsCode, "o365.ts.sign_in.failed");
	}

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
			JSONObject answer = new JSONObject(response.body().string());
			if (!answer.has("access_token")) {
				int code = getErrorCode(answer.optString("error_description"));
				answer.put("ERROR_CODE", code).put("ERROR_MSG", getErrorKey(code));
			}
			return answer;
		} catch (IOException | RuntimeException e) {
			AppCredential.LOGGER.log(Level.INFO, "Token endpoint of " + tenant + " not reached", e);
			return new JSONObject().put("ERROR_CODE", -1).put("ERROR_MSG", String.valueOf(e.getMessage()));
		}
	}
}
