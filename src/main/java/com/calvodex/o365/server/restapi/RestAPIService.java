/*
 * Retrofit interface through which requests are sent. Each method takes a full @Url that overrides
 * the Retrofit base URL, plus a header map and a query map marked encoded, so query values go out
 * as given without further percent-encoding. The overloads differ in whether a Gson JsonObject is
 * sent as the body.
 */
package com.calvodex.o365.server.restapi;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface RestAPIService {
	@GET
	Call<ResponseBody> getRaw(@Body JsonObject payload, @Url String url, @QueryMap(encoded = true) Map<String, String> queryMap, @HeaderMap Map<String, String> headers);

	/**
	 * Used by RestAPIRequest.callRequest for GET and by the collector for every request it makes.
	 */
	@GET
	Call<ResponseBody> getRawjson(@Url String url, @QueryMap(encoded = true) Map<String, String> queryMap, @HeaderMap Map<String, String> headers);

	@POST
	Call<ResponseBody> post(@Url String url, @QueryMap(encoded = true) Map<String, String> queryMap, @HeaderMap Map<String, String> headers);

	@POST
	Call<ResponseBody> post(@Body JsonObject payload, @Url String url, @QueryMap(encoded = true) Map<String, String> queryMap, @HeaderMap Map<String, String> headers);

	@PUT
	Call<ResponseBody> put(@Body JsonObject payload, @Url String url, @QueryMap(encoded = true) Map<String, String> queryMap, @HeaderMap Map<String, String> headers);

	@PATCH
	Call<ResponseBody> patch(@Body JsonObject payload, @Url String url, @QueryMap(encoded = true) Map<String, String> queryMap, @HeaderMap Map<String, String> headers);

	@PATCH
	Call<ResponseBody> patch(@Url String url, @QueryMap(encoded = true) Map<String, String> queryMap, @HeaderMap Map<String, String> headers);

	/**
	 * Sends fields as a form-url-encoded body instead of a JSON body.
	 */
	@FormUrlEncoded
	@POST
	Call<ResponseBody> post(@Url String url, @QueryMap(encoded = true) Map<String, String> queryMap, @HeaderMap Map<String, String> headers, @FieldMap Map<String, String> fields);

	@POST
	Call post(@Body JSONObject payload);

	@DELETE
	Call<ResponseBody> delete(@Url String url, @QueryMap(encoded = true) Map<String, String> queryMap, @HeaderMap Map<String, String> headers);
}
