// Stand-in for the maker's framework class, written from its callers: access to the search index
// over the REST API of the node at the setting search.url (default http://127.0.0.1:9200).
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.o365.server.O365Server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONObject;

public class ESHandler {

	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();

	/**
	 * Sends the request (body: JSON, or the lines of a _bulk) to the node and answers its JSON; an
	 * answer of 300 or more throws with the node's answer.
	 */
	public static JSONObject request(String method, String path, Object body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(O365Server.getSetting("search.url", "http://127.0.0.1:9200") + path)).timeout(Duration.ofMinutes(5))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString())).build();
		HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() >= 300) {
			throw new Exception("Search node answered " + response.statusCode() + ": " + response.body());
		}
		return new JSONObject(response.body());
	}

	/**
	 * Whether the node answers.
	 */
	public static boolean isRunning() {
		try {
			request("GET", "/", null);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sends the documents the default indexer holds.
	 */
	public static void flushDefaultIndexer() {
		ESStartupHandler.esIndexer.flush();
	}

	/**
	 * Runs the painless script on each document of the index that matches the query, and
	 * refreshes the index.
	 */
	public static void updateByQuery(String index, JSONObject query, String script) throws Exception {
		request("POST", "/" + index + "/_update_by_query?conflicts=proceed&refresh=true",
				new JSONObject().put("query", query).put("script", new JSONObject().put("source", script).put("lang", "painless")));
	}
}
