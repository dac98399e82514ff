/*
 * Fetches data from a REST API through Retrofit calls built by RestAPIUtil, hands the returned
 * items to a RestAPIDataListener, and recovers from expired tokens, throttling, gateway failures
 * and short network outages by retrying. collectData picks a path from the request's response
 * type. JSONObject responses go to the paging getObjects, which rewrites the request's URL, query
 * map and headers between pages, so the RestAPIRequest itself holds the paging and token state
 * across iterations. The simpler getObjects and getObject variants either gather every page into
 * one array or fetch a single object. Those two retry only on an expired access token and wrap
 * every failure in MSRestAPIException with code -1.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.restapi.RestAPIAbstractCollector;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MSRestAPIDataCollector extends RestAPIAbstractCollector {
	/**
	 * Floor for halving the odata.maxpagesize preference after a 502 or 504. A page size is halved
	 * only when the half is still greater than 14.
	 */
	private static final int MINIMUM_PAGE_SIZE = 14;

	/**
	 * Pages through the API until no next link is left, a retry limit is hit or the listener
	 * stops. The result is empty, holds DELTA_LINK when the last page carries a delta link, or
	 * holds INITIATE_FULL_SYNC=true when a delta token is rejected. It returns null when
	 * previousResult is given and the error says a referenced object does not exist. It returns at
	 * once if the listener is already stopped.
	 */
	public static JSONObject getObjects(RestAPIRequest request, RestAPIDataListener restApiDataListener, JSONObject previousResult) throws Exception {
		JSONObject result = new JSONObject();
		if (restApiDataListener.isStopped()) {
			return result;
		}
		RestAPIService restApiService = null;
		try {
			restApiService = RestAPIUtil.getNewRestAPIService(request.getEndpoint(), request, request.getProxy());
		} catch (Exception ex) {
			String url = request.getRawUrl();
			restApiService = RestAPIUtil.getNewRestAPIService(url.substring(0, url.indexOf("/",9)), request, request.getProxy());
		}
		request.setRestApiService(restApiService);
		// retryCount is shared by all the status-code retry branches and goes back to 0 only after
		// a successful page. retryForNetworkIssues goes back to 0 whenever any HTTP response
		// arrives.
		boolean retry = false;
		int retryCount = 0;
		int retryForNetworkIssues = 0;
		String next;
		do {
			retry = false;
			next = null;

			Call<ResponseBody> call = null;
			// A non-empty payload makes the call a POST. Otherwise it is a GET of the raw JSON.
			if (request.getPayload() != null && request.getPayload().size() > 0) {
				call = restApiService.post(request.getPayload(), request.getUrl(), request.getQueryMap(), request.getHeadersMap());
			} else {
				call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
			}
			try {
				Response<ResponseBody> execute = call.execute();
				// Only consecutive network failures count toward the network retry limit, so the
				// counter is cleared as soon as the server answers.
				retryForNetworkIssues=0;
				String errorMessage = "";
				String errorCode = "";
				ResponseBody errBody = execute.errorBody();
				String errorBody = "";
				String plainErrorMessage = "";
				if (errBody != null) {
					errorBody = errBody.string();
					// The lowercased raw body is kept for phrase checks that do not depend on
					// parsing, such as the pagination-token errors.
					plainErrorMessage=errorBody.toLowerCase();
					// Blocked SUBSCRIPTIONS requests are expected, so their bodies are not logged.
					if(!(request.getPathName().equalsIgnoreCase("SUBSCRIPTIONS") && errorBody.contains("The request is blocked"))){
						logger.info("errorBody:: " + errorBody);
						logger.info("Request URL: " + request.getUrl());
						String select = request.getQueryMap().get("$select");
						if (select != null) {
							logger.info("Select: " + select);
						}
					}
					try {
						JSONObject errorObject = JSONUtil.parseToJSONObject(errorBody);
						if (errorObject != null) {
							// Handles two error shapes: {"error":{"message","code"}} and
							// {"odata.error":{"message":{"value"}}}. The second shape leaves
							// errorCode empty.
							if (errorObject.has("error")) {
								errorMessage = errorObject.getJSONObject("error").getString("message");
								errorCode = errorObject.getJSONObject("error").getString("code");
							} else if (errorObject.has("odata.error")) {
								errorMessage = errorObject.getJSONObject("odata.error").getJSONObject("message").getString("value");
							}
						}
						// When previousResult is present, this specific missing-reference error
						// ends the call with null instead of throwing.
						if (previousResult != null && errorMessage.contains("does not exist or one of its queried reference-property objects are not present")) {
							return null;
						}
						// Only delta requests can trigger a full sync. The flag tells the caller
						// to restart without the delta link.
						if(request.getRawUrl().contains("deltatoken") && (errorMessage.toLowerCase().contains("the delta token is expired and data must be synchronized again") ||
								errorMessage.toLowerCase().contains("deltalink older than 30 days is not supported"))) {
							logger.info("Old delta link expired. Hence toggling full sync.");
							result.put("INITIATE_FULL_SYNC", true);
							return result;
						}
						
					} catch (JSONException ex) {
						logger.log(Level.SEVERE, "JSONException: No message in error object ",ex);
						// If the expected keys are missing, getJSONObject or getString throws
						// JSONException, and the whole raw body is used as the message.
						errorMessage = errorBody;
					}
				}
				// Expired access token or pagination token: fetch a new token and retry
				if (((execute.code() == 440 || execute.code() == 401) && 
					(errorMessage.toLowerCase().contains("access token has expired") || 
							errorMessage.toLowerCase().contains("the token is expired") ||
							errorMessage.toLowerCase().contains("the token has expired")) || (
						execute.code() == 400 && (plainErrorMessage.contains("expired or invalid pagination request") ||
							plainErrorMessage.contains("skip token is null. it may have a typo or it has expired"))
				) )
						&& retryCount < 3) {
					// The retryCount < 3 guard covers both the token cases and the pagination
					// cases. After three such retries the response falls through to later
					// branches, for example the error-body branch that throws. getNewToken is used
					// here to force a fresh token, not the cached one.
					retry = true;
					retryCount++;
					Thread.sleep(2000);
					String token = request.getTokenClass().getNewToken(request.getEndpoint());
					request.setHeader("BEARER_TOKEN", token);
					logger.info("MSRestAPIDataCollector::getObjects() -- Access token expired new token successfully set and retry::");
				} else if (execute.code() == 504) {
					String preference = request.getHeadersMap().get("Prefer");
					if (preference != null && preference.contains("odata.maxpagesize=")) {
						// The Prefer header must hold only "odata.maxpagesize=N", because
						// everything after the prefix is parsed as the number. A 504 is retried
						// only while halving still leaves more than MINIMUM_PAGE_SIZE, for example
						// 100 to 50 to 25. Once the half would be 12, the 504 is thrown as below.
						int maxPageSize = Integer.parseInt(preference.substring("odata.maxpagesize=".length()));
						if (maxPageSize / 2 > MINIMUM_PAGE_SIZE) {
							request.setHeader("Prefer", "odata.maxpagesize=" + (maxPageSize / 2));
							logger.info("Gate Way Timeout Error Occured. Page Size Reduced : " + request.getHeadersMap().get("Prefer"));
							retry = true;
						}
					}
					// With no usable Prefer header, or with the page size already at the floor,
					// the 504 is thrown. The status code stands in for an empty errorCode.
					if (!retry) {
						throw new MSRestAPIException(execute.code(), errorCode.isEmpty() ? String.valueOf(execute.code()) : errorCode, execute.message(), new Exception(errorMessage.isEmpty() ? execute.message() : errorMessage));
					}
				} else if (execute.code() == 502 && retryCount < 5) {
					// A 502 is retried up to five times on the shared counter, with a token from
					// getToken. The page size is halved when above the floor, but the call is
					// retried even when no halving is possible.
					retry = true;
					Thread.sleep(5000);
					retryCount++;
					String token = request.getToken();
					request.setHeader("BEARER_TOKEN", token);
					String preference = request.getHeadersMap().get("Prefer");
					if (preference != null && preference.contains("odata.maxpagesize=")) {
						int maxPageSize = Integer.parseInt(preference.substring("odata.maxpagesize=".length()));
						if (maxPageSize / 2 > MINIMUM_PAGE_SIZE) {
							request.setHeader("Prefer", "odata.maxpagesize=" + (maxPageSize / 2));
							logger.info("Bad Gate Way Error Occured. Page Size Reduced : " + request.getHeadersMap().get("Prefer"));
						}
					}
				} else if (execute.code() == 429 && retryCount < 3) {
					retry = true;
					retryCount++;
					// Waits 10 seconds by default. A numeric Retry-After header is read as
					// seconds, so "30" gives 30000 ms. A value that does not parse keeps the
					// 10-second default.
					Long delayInMillis = 10000L;
					if(execute.headers() != null && execute.headers().get("Retry-After") != null) {
						try {
							delayInMillis = Long.valueOf(execute.headers().get("Retry-After")) * 1000;
						} catch (NumberFormatException ex) {
							logger.log(Level.FINE,"Error while parsing Retry-after : "+execute.headers().get("Retry-After"), ex);
						}
						logger.log(Level.INFO, "MSRestAPIDataCollector :: Error Code - " + execute.code() + " Retry After in " + execute.headers().get("Retry-After") + " Seconds");
					} 
					Thread.sleep(delayInMillis);
				} else if ((execute.code() == 500 || plainErrorMessage.contains("is not present in the role definition of the current user") || (execute.code() == 503 && errorMessage.toLowerCase().contains("service unavailable"))) && retryCount < 5) {
					// Status 500, a missing role-definition permission, or a 503 "service
					// unavailable" gets up to five retries. Each retry waits 5 seconds and
					// requests a new token.
					retry = true;
					logger.info("MSRestAPIDataCollector:: Internal Server error. Request Name : " + request.getName() + ". Retrying in 5 seconds.");
					Thread.sleep(5000);
					retryCount++;
					String token = request.getTokenClass().getNewToken(request.getEndpoint());
					request.setHeader("BEARER_TOKEN", token);
				} else if ((errorMessage != null && errorMessage.equals("Access to this site has been blocked. Please contact the administrator to resolve this problem."))
						|| (execute.code() == 403 && ("GET_SITE_COLLECTION".equals(request.getPathName()) ||
						"SHAREPOINT_SITE_USERS".equals(request.getPathName()) ||
						"SHAREPOINT_SITE_GROUPS".equals(request.getPathName()) ||
						"ROLE_DEFINITION".equals(request.getPathName()) ||
						"GET_SITE_COLLECTION_NATIVE".equals(request.getPathName()) ||
						"SITE_COLLECTION_DETAILS".equals(request.getPathName())
				))) {
					// Locked or forbidden site requests are only logged. next stays null and retry
					// stays false, so the loop ends and the current result is returned without
					// calling the listener.
					logger.info("The requested sharepoint site is locked: " + request.getPathName() + " Request URL: " + request.getPathValues());
				} else if (execute.code() == 404 && ("LIST_CHANNEL_MEMBERS".equals(request.getPathName()) ||
						"LIST_CHANNELS".equals(request.getPathName()) ||
						"GET_TEAM".equals(request.getPathName()) ||
						"GET_SITE_COLLECTION".equals(request.getPathName()) ||
						"SHAREPOINT_SITE_USERS".equals(request.getPathName()) ||
						"SHAREPOINT_SITE_GROUPS".equals(request.getPathName()) ||
						"ROLE_DEFINITION".equals(request.getPathName()) ||
						"GET_SITE_COLLECTION_NATIVE".equals(request.getPathName()) ||
						"SITE_COLLECTION_DETAILS".equals(request.getPathName()))) {
					// The same quiet ending applies to a 404 for these team, channel and site
					// paths.
					logger.info("Requested information can't be retrieved. Request PathName: " + request.getPathName() + " Request URL: " + request.getPathValues());
				} else if (execute.code() == 410 && request.getRawUrl().contains("deltatoken") ) {
					// 410 Gone on a delta request also signals that a full sync is needed.
					result.put("INITIATE_FULL_SYNC", true);
					return result;
				} else if (execute.code() == 403 && (request.getPathName().contains("GET_TEAM") || request.getPathName().contains("LIST_CHANNELS") || request.getPathName().contains("LIST_CHANNEL_MEMBERS")) && retryCount < 3 ) {
					logger.info("MSRestAPIDataCollector::getObjects() -- Unexpected error from MS will retry after some time");
					// A 403 on team or channel paths is retried up to the shared limit of three,
					// after a 500 ms pause with the current token.
					retry = true;
					retryCount++;
					String token = request.getToken();
					request.setHeader("BEARER_TOKEN", token);
					Long delayInMillis = 500L;
					Thread.sleep(delayInMillis);
                } else if(errBody != null) {
					// Logs the status and all response headers, except for a SUBSCRIPTIONS request
					// answered with Forbidden.
					if (!(request.getPathName().equalsIgnoreCase("SUBSCRIPTIONS") && execute.message().equalsIgnoreCase("Forbidden"))) {
						logger.info(execute.message());
						logger.info(String.valueOf(execute.code()));
						Map headers = execute.headers().toMultimap();
						Iterator iterator = headers.keySet().iterator();
						while (iterator.hasNext()) {
							Object o = iterator.next();
							logger.info(o + ":" + headers.get(o));
						}
					}
					// Falls back to the numeric status for the code and the HTTP status text for
					// the message when the error body gave neither.
					errorCode = errorCode.isEmpty() ? String.valueOf(execute.code()) : errorCode;
					errorMessage = errorMessage.isEmpty() ? execute.message() : errorMessage;
					throw new MSRestAPIException(execute.code(), errorCode, execute.message(), new Exception(errorMessage));
				} else {
					// A successful page resets the counter, so the retry limits apply to each page
					// separately.
					retryCount = 0;
					JSONObject ob = new JSONObject(execute.body().string());
					JSONTransformer jsonTransformer = request.getJsonTransformer();
					if (jsonTransformer != null) {
						// The transformer changes ob in place before the paging links and values
						// are read.
						jsonTransformer.transformInOld(ob);
					}
					// Legacy link form: the URL stays the same and the text after "$skiptoken="
					// (11 characters) becomes the $skipToken query. For example,
					// "...?$skiptoken=X1" gives "X1". The token is renewed if it is no longer
					// valid.
					if (ob.has("odata.nextLink")) {
						next = request.getUrl();
						String skipToken = ob.optString("odata.nextLink", null).substring(ob.optString("odata.nextLink", null).indexOf("$skiptoken=") + 11);
						request.setQuery("$skipToken", skipToken);
						Boolean isValidToken = request.getTokenClass().isVaild(request.getEndpoint());
						if (!isValidToken) {
							String token = request.getToken();
							request.setHeader("BEARER_TOKEN", token);
						}
					} else if (ob.has("@odata.nextLink")) {
						// This link form is a full URL, so it replaces the request URL. The query
						// map is cleared so earlier parameters are not sent alongside it.
						next = ob.optString("@odata.nextLink", null);
						request.setQueryMap(new HashMap<>());
						Boolean isValidToken = request.getTokenClass().isVaild(request.getEndpoint());
						if (!isValidToken) {
							String token = request.getToken();
							request.setHeader("BEARER_TOKEN", token);
						}
					} else if (ob.has("@odata.deltaLink")) {
						// A delta link leaves next null, so this is the last page. The link is
						// returned for the next incremental run.
						result.put("DELTA_LINK", ob.optString("@odata.deltaLink", null));
						request.setQueryMap(new HashMap<>());
					}
					// A response without a "value" array is treated as a single item: the whole
					// object.
					JSONArray values = ob.has("value") ? ob.getJSONArray("value") : new JSONArray().put(ob);
					int i = 0;
					// createdObjects and registeredUsers pages are accumulated in previousResult,
					// which must be non-null here. The listener gets updateData once, after the
					// last page. org.json removes a key that is put with null, so all-empty pages
					// leave the key absent and skip the update.
					if (request.getRawUrl().contains("createdObjects") || request.getRawUrl().contains("registeredUsers")) {
						String key = request.getRawUrl().contains("createdObjects") ? "createdObjects" : "registeredUsers";
						if (previousResult.has(key)) {
							previousResult.put(key, JSONUtil.appendJSONArray(previousResult.getJSONArray(key), values));
						} else {
							previousResult.put(key, values.length() > 0 ? values : null);
						}
						if (next == null && previousResult.has(key)) {
							restApiDataListener.updateData(previousResult);
						}
					} else {
						// Every other request sends each page straight to the listener.
						restApiDataListener.processResponse(request, previousResult, values);
					}
					// A null next ends the loop. $top is removed so only the first request carries
					// it.
					request.setUrl(next);
					request.removeQuery("$top");
				}
			} catch(ConnectException | UnknownHostException | NoRouteToHostException | SocketTimeoutException ex) {
				// Failures 1 to 3 each wait 5 seconds and retry. A fourth consecutive failure is
				// rethrown as an IOException.
				if(retryForNetworkIssues == 3){
					throw new IOException(ex);
				}
				logger.log(Level.INFO,"Retrying due to temporary network issues");
				Thread.sleep(5000);
				retry = true;
				retryForNetworkIssues++;
			}
		} while ((next != null || retry) && !restApiDataListener.isStopped());
		return result;
	}

	public static JSONArray getObjects(RestAPIRequest request) throws Exception {
		JSONArray objects = new JSONArray();
		try {
			RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request.getEndpoint(), request, request.getProxy());
			request.setRestApiService(restApiService);
			String errorMessage = "";
			boolean retry = false;
			String next = null;
			do {
				retry = false;
				request.callRequest();
				Call<ResponseBody> rawCall = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
				Response<ResponseBody> execute = rawCall.execute();
				ResponseBody errBody = execute.errorBody();
				errorMessage = "";
				String errorBody = "";
				if (errBody != null) {
					errorBody = errBody.string();
					logger.info("MSRestAPIDataCollector::getObjects() errorBody:: " + errorBody);
					// Starts from the HTTP status text, so any error body yields a non-empty
					// message, and the call then throws unless the token-retry path continues.
					errorMessage = execute.message();
					try {
						JSONObject errorObject = new JSONObject(errorBody);
						if (errorObject.has("error")) {
							errorMessage = errorObject.getJSONObject("error").getString("message");
						}
						if (execute.code() == 401 && errorMessage.toLowerCase().contains("access token has expired")) {
							retry = true;
							Thread.sleep(1000);
							request.setHeader("BEARER_TOKEN", request.getToken());
							logger.info("MSRestAPIDataCollector::getObjects() -- Access token expired new token successfully set and retry::");
							// continue goes to the loop condition, where retry is true, so the
							// same URL is requested again with the new token.
							continue;
						}
					} catch (JSONException ex) {
						errorMessage = errorBody;
						logger.log(Level.SEVERE, "JSONException: No message in error object ",ex);
					} catch(Exception ex) {
						logger.log(Level.INFO, " Exception while getting Token: ", ex);
					}
				}
				if (!errorMessage.isEmpty()) {
					throw new MSRestAPIException(-1, errorMessage, new Exception(errorMessage));
				}
				JSONObject ob = new JSONObject(execute.body().string());
				next = ob.has("@odata.nextLink") ? ob.optString("@odata.nextLink", null) : null;
				// getJSONArray throws if "value" is missing. That exception is caught below and
				// rewrapped.
				JSONArray values = ob.getJSONArray("value");
				for (int i = 0; i < values.length(); i++) {
					objects.put(values.getJSONObject(i));
				}
				request.setUrl(next);
				request.removeQuery("$top");
			} while (next != null || retry);
		} catch(UnknownHostException ex) {
			throw new MSRestAPIException(-1, "unknownhostexception", new Exception(ex.getMessage()));
		} catch(Exception ex) {
			logger.log(Level.INFO, " getObjects:", ex);
			throw new MSRestAPIException(-1, ex.getMessage(), new Exception(ex.getMessage()));
		}
		return objects;
	}

	/**
	 * Fetches one response body as a single object. The service is rebuilt on each attempt, and
	 * the error handling matches the array variant.
	 */
	public static JSONObject getObject(RestAPIRequest request) throws Exception {
		JSONObject object = new JSONObject();
		try {
			boolean retry;
			do {
				retry = false;
				RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request.getEndpoint(), request, request.getProxy());
				request.setRestApiService(restApiService);
				request.callRequest();
				Call<ResponseBody> rawCall = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
				Response<ResponseBody> execute = rawCall.execute();
				ResponseBody errBody = execute.errorBody();
				String errorMessage = "";
				String errorBody = "";
				if (errBody != null) {
					errorBody = errBody.string();
					logger.info("errorBody:: " + errorBody);
					errorMessage = execute.message();
					try {
						JSONObject errorObject = new JSONObject(errorBody);
						if (errorObject.has("error")) {
							errorMessage = errorObject.getJSONObject("error").getString("message");
						}
						if (execute.code() == 401 && errorMessage.toLowerCase().contains("access token has expired")) {
							retry = true;
							Thread.sleep(1000);
							request.setHeader("BEARER_TOKEN", request.getToken());
							logger.info("MSRestAPIDataCollector::getObject() -- Access token expired new token successfully set and retry::");
							continue;
						}
					} catch (JSONException ex) {
						errorMessage = errorBody;
						logger.log(Level.SEVERE, "JSONException: No message in error object ",ex);
					} catch(Exception ex) {
						logger.log(Level.INFO, " Exception while getting Token: ", ex);
					}
				}
				if (!errorMessage.isEmpty()) {
					throw new MSRestAPIException(-1, errorMessage, new Exception(errorMessage));
				}

				// Reached only when there is no error message, so the body is present for parsing.
				object = new JSONObject(execute.body().string());
			} while (retry);
		} catch(UnknownHostException ex) {
			throw new MSRestAPIException(-1, "unknownhostexception", new Exception(ex.getMessage()));
		} catch(Exception ex) {
			logger.log(Level.INFO, " getObject:", ex);
			// Any failure, including the MSRestAPIException thrown above, surfaces as a new
			// MSRestAPIException with code -1 and the original message.
			throw new MSRestAPIException(-1, ex.getMessage(), new Exception(ex.getMessage()));
		}
		return object;
	}

	/**
	 * Reads one page from request and sends each item to the listener. After each item it issues
	 * one call of leadingRequest.
	 */
	public static void getObjects(RestAPIRequest request, RestAPIRequest leadingRequest, RestAPIDataListener restApiDataListener) throws Exception {
		RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request.getEndpoint(), request, request.getProxy());
		request.setRestApiService(restApiService);
		request.callRequest();
		getResponse(request);
		Call<ResponseBody> rawCall = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
		Response<ResponseBody> execute = rawCall.execute();
		JSONObject ob = new JSONObject(execute.body().string());
		JSONArray values = ob.getJSONArray("value");
		for (int i = 0; i < values.length(); i++) {
			restApiDataListener.updateData(values.getJSONObject(i));
			leadingRequest.setPathValue("", "");
			Call<ResponseBody> leadingCall = restApiService.getRawjson(leadingRequest.getUrl(), leadingRequest.getQueryMap(), leadingRequest.getHeadersMap());
			Response<ResponseBody> leadingExecute = leadingCall.execute();
			new JSONObject(leadingExecute.body().string());
		}
	}

	/**
	 * Default hook for response types not handled in collectData. It returns null.
	 */
	protected static JSONObject customCollectData(RestAPIRequest request, RestAPIDataListener restAPIDataListener) {
		return null;
	}

	public static JSONObject collectData(RestAPIRequest request, RestAPIDataListener restAPIDataListener) throws Exception {
		// Passes null data, so the paging getObjects runs without a previousResult.
		return collectData(request, restAPIDataListener, null);
	}

	public static JSONObject collectData(RestAPIRequest request, RestAPIDataListener restApiDataListener, JSONObject data) throws Exception {
		// JSONArray and IMAGE return null without any request. CSV goes to parseCSVResponseToJSON
		// with the flag set to true.
		switch (request.getResponseType()) {
		case JSONObject:
			return getObjects(request, restApiDataListener, data);
		case JSONArray:
			return null;
		case IMAGE:
			return null;
		case CSV:
			return parseCSVResponseToJSON(request, restApiDataListener, true, data);
		default:
			return customCollectData(request, restApiDataListener);
		}
	}
}
