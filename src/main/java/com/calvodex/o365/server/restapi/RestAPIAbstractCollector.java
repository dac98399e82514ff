/*
 * Runs HTTP requests with retries and turns CSV responses into JSON rows. getResponse makes one
 * GET per attempt, retries on rate limits and short network failures, and turns every failure into
 * RestAPIException. parseCSVResponseToJSON calls it, decodes the body by its byte order mark and
 * builds one JSONObject per record. It merges each row with an optional parent row, then either
 * gives it to the listener or passes it with a cloned child request to
 * MSRestAPIDataCollector.collectData.
 */
package com.calvodex.o365.server.restapi;

import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public abstract class RestAPIAbstractCollector {
	public static OkHttpClient okHttpClient = null;
	public static Retrofit retrofit = null;

	public static RestAPIService restAPIService = null;

	protected static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Always sends a GET through getRawjson, whatever the request's type, using getUrl so path
	 * values are filled in. A new service is built on each attempt. The method returns only a
	 * successful response. Interrupted sleeps and a Retry-After header that is not a number also
	 * end up as RestAPIException, with code -1.
	 */
	public static Response<ResponseBody> getResponse(RestAPIRequest request) throws RestAPIException {
		Response<ResponseBody> response;
		try {
			boolean retry = false;
			int retryCount = 0;
			int retryForNetworkIssues = 0;
			response = null;
			// Keeps the message parsed from the last error body; it stays empty when the body is
			// not JSON or has neither known shape.
			String errorMessage = "";

			do {
				try {

					RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request.getEndpoint(), request, request.proxy);

					Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());

					response = call.execute();

					ResponseBody errBody = response.errorBody();
					if (errBody != null) {
						String errorBody = errBody.string();
						logger.info("errorBody:: " + errorBody);
						try {
							JSONObject errorObject = new JSONObject(errorBody);
							// Two error shapes are read: error.message, and
							// odata.error.message.value.
							if (errorObject.has("error")) {
								errorMessage = errorObject.getJSONObject("error").getString("message");
							} else if (errorObject.has("odata.error")) {
								errorMessage = errorObject.getJSONObject("odata.error").getJSONObject("message").getString("value");
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
						}
					}

					// A 429 is retried at most three times, so a fourth 429 in a row ends the loop
					// and is thrown below as a failure.
					if (response.code() == 429 && retryCount < 3) {
						retry = true;
						retryCount++;
						// The default wait is ten seconds. A Retry-After value, read as whole
						// seconds, is multiplied by the attempt number; for example, Retry-After 5
						// on the second retry waits 5 × 2 = 10 s.
						Long delayInMillis = 10000L;

						if (response.headers() != null && response.headers().get("Retry-After") != null) {
							long retryAfter = Long.valueOf(response.headers().get("Retry-After")) * retryCount;
							delayInMillis = retryAfter * 1000L;
							logger.log(Level.INFO, "RestAPIAbstractCollector :: Error Code - " + response.code() + " Retry After in " + retryAfter + " Seconds");
						}

						Thread.sleep(delayInMillis);
					} else {
						retry = false;
					}
					// Any completed call resets this counter, so the three-retry limit applies
					// only to network failures in a row.
					retryForNetworkIssues = 0;

				} catch (UnknownHostException | NoRouteToHostException | SocketTimeoutException e) {
					// Each such error waits five seconds and retries. The fourth one in a row is
					// wrapped as IOException and reported as RestAPIException with code -1.
					if (retryForNetworkIssues == 3) {
						throw new IOException(e);
					}
					logger.log(Level.INFO, "Retrying due to temporary network issues");
					Thread.sleep(5000);
					retry = true;
					retryForNetworkIssues++;
				}
			} while (retry);

			// Covers non-2xx statuses, including a 429 that has used up its retries, and carries
			// the status, reason phrase and parsed error message.
			if (!response.isSuccessful()) {
				throw new RestAPIException(response.code(), response.message(), new Exception(errorMessage), request.getUrl());
			}
		}
		catch (IOException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
		}
		catch (JSONException ex) {
			throw new RestAPIException(-1, ex.getMessage(), ex, request.getUrl());
		}
		catch (RestAPIException e) {
			throw e;
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
		}
		return response;
	}

	/**
	 * Returns the object built for the last record processed, or null when there are no records or
	 * the listener had already stopped.
	 */
	public static JSONObject parseCSVResponseToJSON(RestAPIRequest request, RestAPIDataListener restApiDataListener, boolean firstRowHeader, JSONObject previousResult) throws RestAPIException {
		JSONObject result = null;
		try {
			Response<ResponseBody> response = getResponse(request);

			InputStreamReader inputReader = null;
			CSVParser parser = null;

			try {
				// Passing false strips a leading UTF-8, UTF-16 or UTF-32 byte order mark; the
				// detected mark sets the charset, otherwise UTF-8 is used.
				BOMInputStream bomInputStream = new BOMInputStream(response.body().byteStream(), false, new ByteOrderMark[] { ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE });
				ByteOrderMark bom = bomInputStream.getBOM();
				String charsetName = bom == null ? "UTF-8" : bom.getCharsetName();
				inputReader = new InputStreamReader(bomInputStream, charsetName);
				BufferedReader br = new BufferedReader(inputReader);

				// Fields are trimmed and blank lines skipped. The literal text null becomes a Java
				// null, and header names match regardless of case.
				CSVFormat format = CSVFormat.RFC4180.withTrim().withIgnoreEmptyLines().withNullString("null").withIgnoreHeaderCase(true);

				if (firstRowHeader)
				{
					format = format.withFirstRecordAsHeader();
				}

				parser = new CSVParser(br, format);

				Iterator<CSVRecord> it = parser.iterator();

				// The stop flag is checked before each record, so a listener can end a long
				// download early; a null listener never stops parsing.
				while (it.hasNext() && (restApiDataListener == null || !restApiDataListener.isStopped())) {
					CSVRecord rec = it.next();
					// Without a header row there is no header map: each value is keyed by its
					// column's position, from "0".
					Set<String> headers = firstRowHeader ? parser.getHeaderMap().keySet() : Set.of();

					JSONObject val = new JSONObject();
					for (String header : headers) {
						val.put(header, rec.get(header));
					}
					for (int i = 0; !firstRowHeader && i < rec.size(); i++) {
						val.put(String.valueOf(i), rec.get(i));
					}

					result = previousResult != null ? JSONUtil.appendJSON(previousResult, val) : val;

					if (request.getJsonTransformer() != null)
					{
						request.getJsonTransformer().transformInOld(result);
					}

					if (request.getChildRequest() == null) {
						restApiDataListener.updateData(result);
					}
					else {
						// The child template is cloned so that filling its path values from this
						// row leaves the shared child request unchanged for later rows.
						RestAPIRequest leadingRequest = request.getChildRequest().clone();
						leadingRequest.updatePathValues(result);
						MSRestAPIDataCollector.collectData(leadingRequest, restApiDataListener, result);
					}
				}
				br.close();
			}
			catch (IOException ex) {
				logger.log(Level.INFO, ex.getMessage(), ex);
			}
			catch (JSONException ex) {
				logger.log(Level.INFO, ex.getMessage(), ex);
				throw new RestAPIException(-1, ex.getMessage(), ex, request.getUrl());
			}
			finally {
				if (inputReader != null) {
					inputReader.close();
				}
				if (parser != null && !parser.isClosed()) {
					parser.close();
				}
			}
		}
		catch (RestAPIException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
			throw ex;
		}
		catch (IOException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
			throw new RestAPIException(-1, ex.getMessage(), ex, request.getUrl());
		}
		catch (Exception ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
			throw new RestAPIException(-1, ex.getMessage(), ex, request.getUrl());
		}
		return result;
	}

}
