package com.calvodex.o365.server.restapi;

import com.calvodex.o365.server.msrestapi.MSRestAPIException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The REST calls to Microsoft 365: Retrofit services for the collectors and single calls.
 */
public class RestAPIUtil {

	private static final MediaType JSON = MediaType.parse("application/json");

	/**
	 * The client every call shares (connections and threads): a BEARER_TOKEN header of a request
	 * is sent as its Authorization.
	 */
	private static final OkHttpClient CLIENT = new OkHttpClient.Builder().addInterceptor(chain -> {
		Request request = chain.request();
		String token = request.header("BEARER_TOKEN");
		return chain.proceed(token == null ? request : request.newBuilder().removeHeader("BEARER_TOKEN").header("Authorization", "Bearer " + token).build());
	}).build();

	/**
	 * The shared client, through the proxy if one is given (SERVER_NAME, PORT, USER_NAME,
	 * PASSWORD).
	 */
	static OkHttpClient getClient(JSONObject proxy) {
		if (proxy == null || !proxy.has("SERVER_NAME")) {
			return CLIENT;
		}
		OkHttpClient.Builder builder = CLIENT.newBuilder().proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getString("SERVER_NAME"), proxy.getInt("PORT"))));
		if (proxy.has("USER_NAME")) {
			builder.proxyAuthenticator((route, response) -> response.request().newBuilder()
					.header("Proxy-Authorization", Credentials.basic(proxy.getString("USER_NAME"), proxy.optString("PASSWORD"))).build());
		}
		return builder.build();
	}

	public static RestAPIService getNewRestAPIService(String baseUrl, RestAPIRequest request, JSONObject proxy) throws Exception {
		return new Retrofit.Builder().baseUrl(baseUrl).client(getClient(proxy)).addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(GsonConverterFactory.create()).build().create(RestAPIService.class);
	}

	/**
	 * The answer's text; an error answer throws MSRestAPIException with its status and the
	 * service's message.
	 */
	public static String makeRestCall(String url, String token, String method, String body, JSONObject proxy) throws Exception {
		Request.Builder request = new Request.Builder().url(url).method(method, body == null ? null : RequestBody.create(JSON, body));
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		try (Response response = getClient(proxy).newCall(request.build()).execute()) {
			String text = response.body() == null ? "" : response.body().string();
			if (!response.isSuccessful()) {
				throw error(response.code(), response.message(), text);
			}
			return text;
		}
	}

	/**
	 * Sends the request and puts every key of the JSON answer into result; an error answer
	 * throws MSRestAPIException.
	 */
	public static void makeRestCall(String token, JSONObject result, RestAPIRequest request, Long accountId) throws Exception {
		if (token != null) {
			request.setHeader("BEARER_TOKEN", token);
		}
		request.setRestApiService(getNewRestAPIService(request.getEndpoint(), request, request.getProxy()));
		Call<ResponseBody> call = request.callRequest();
		retrofit2.Response<ResponseBody> response = call.execute();
		if (!response.isSuccessful()) {
			throw error(response.code(), response.message(), response.errorBody() == null ? "" : response.errorBody().string());
		}
		String text = response.body() == null ? "" : response.body().string();
		if (!text.isBlank()) {
			JSONObject answer = new JSONObject(text);
			for (String key : answer.keySet()) {
				result.put(key, answer.get(key));
			}
		}
	}

	/**
	 * As makeRestCall, but a failure only sets IS_ERROR and ERROR_MESSAGE in result; token may be
	 * null for calls that need none.
	 */
	public static void makeRequest(String token, JSONObject result, RestAPIRequest request, long accountId) {
		try {
			makeRestCall(token, result, request, accountId);
		} catch (Exception e) {
			RestAPIAbstractCollector.logger.log(Level.INFO, "Request of account " + accountId + " failed: " + request.getUrl(), e);
			result.put("IS_ERROR", true);
			result.put("ERROR_MESSAGE", e.getMessage());
		}
	}

	/**
	 * Whether the access token (a JWT) grants each of the roles (its roles claim); the flag is
	 * kept for callers.
	 */
	public static boolean hasTokenContainRoles(String token, List<Object> roles, boolean flag) {
		JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
		return claims.optJSONArray("roles", new JSONArray()).toList().containsAll(roles);
	}

	public static String encodeURL(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static MSRestAPIException error(int status, String reason, String body) {
		String code = null;
		String message = body.isBlank() ? reason : body;
		try {
			JSONObject error = new JSONObject(body).optJSONObject("error");
			if (error != null) {
				code = error.optString("code", null);
				message = error.optString("message", message);
			}
		} catch (RuntimeException notJson) {
			// the body itself is the message
		}
		return new MSRestAPIException(status, code, message, new IOException(reason));
	}
}
