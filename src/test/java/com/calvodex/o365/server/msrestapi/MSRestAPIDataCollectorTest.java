/*
 * Tests MSRestAPIDataCollector paging against Graph endpoints from StandIns, and error and CSV
 * handling against a local HttpServer that gives one fixed answer. Objects is the shared listener:
 * it keeps every element of each page's array and ignores single-object answers and updateData.
 * request builds a Graph request that carries the account's app credential from CredentialManager.
 * It sets the bearer header once, at build time, which the expiry test lets go stale.
 */
package com.calvodex.o365.server.msrestapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.restapi.RestAPIAbstractCollector;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.ResponseType;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MSRestAPIDataCollectorTest {

	/**
	 * Keeps the objects of every page.
	 */
	static class Objects implements RestAPIDataListener {
		/**
		 * Filled in page order, so an index refers to a position across all pages.
		 */
		final List<JSONObject> objects = new ArrayList<>();

		public void updateData(JSONObject data) {
		}

		/**
		 * Never asks the collector to stop early.
		 */
		public boolean isStopped() {
			return false;
		}

		public void processResponse(RestAPIRequest request, JSONObject data, JSONArray values) {
			for (int i = 0; i < values.length(); i++) {
				objects.add(values.getJSONObject(i));
			}
		}

		/**
		 * Single-object answers are dropped.
		 */
		public boolean processResponse(RestAPIRequest request, JSONObject data, JSONObject value) {
			return false;
		}
	}

	static RestAPIRequest request(String path) throws Exception {
		long accountId = StandIns.account();
		RestAPIRequest request = new RestAPIRequest(StandIns.graph(), StandIns.graph() + path);
		request.setResponseType(ResponseType.JSONObject);
		request.setPathName(path);
		// Each call makes sure the account exists before its app details are read.
		request.setTokenClass(CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId)));
		// The token is read once here, so a request that waits long enough carries an expired
		// token.
		request.setHeader("BEARER_TOKEN", request.getToken());
		return request;
	}

	@Test
	void collectionHandsEveryPageToTheListenerAndReturnsTheDeltaLink() throws Exception {
		RestAPIRequest request = request("v1.0/users/delta");
		request.setQuery("$select", "id,userPrincipalName");
		Objects listener = new Objects();
		JSONObject result = MSRestAPIDataCollector.collectData(request, listener);
		// Five users arrive across the pages, ALICE second.
		assertEquals(5, listener.objects.size());
		assertEquals("alice@brightfield.onmicrosoft.com", listener.objects.get(1).getString("userPrincipalName"));
		// The last delta page gives a DELTA_LINK carrying a $deltatoken.
		assertTrue(result.getString("DELTA_LINK").contains("$deltatoken="), result.toString());
	}

	@Test
	void collectionRenewsAnExpiredTokenAndWaitsOutThrottling() throws Exception {
		RestAPIRequest expired = request("v1.0/users");
		// Waits 3.5 seconds so that the header set when the request was built is stale before
		// collection starts.
		Thread.sleep(3500);
		Objects users = new Objects();
		MSRestAPIDataCollector.collectData(expired, users);
		assertEquals(5, users.objects.size());

		RestAPIRequest throttled = request("v1.0/groups/delta");
		Objects groups = new Objects();
		long start = System.currentTimeMillis();
		JSONObject result = MSRestAPIDataCollector.collectData(throttled, groups);
		// The throttled groups delta takes at least a second, so the collector waited before
		// retrying.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(3, groups.objects.size());
		assertTrue(result.has("DELTA_LINK"), result.toString());
	}

	@Test
	void aGatewayTimeoutOnTheSmallestPageFailsTheCollection() throws Exception {
		HttpServer gateway = serve(504, "{\"error\":{\"code\":\"UnknownError\",\"message\":\"Gateway timeout\"}}");
		try {
			String base = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/";
			RestAPIRequest request = new RestAPIRequest(base, base + "v1.0/users");
			request.setResponseType(ResponseType.JSONObject);
			request.setPathName("v1.0/users");
			// A page size of 20 is set, so the 504 comes on a page as small as the test allows.
			request.setHeader("Prefer", "odata.maxpagesize=20");
			// No retry at a smaller page is left, and the collection throws with the gateway's
			// status code.
			assertEquals(504, assertThrows(MSRestAPIException.class, () -> MSRestAPIDataCollector.collectData(request, new Objects())).getStatusCode());
		} finally {
			gateway.stop(0);
		}
	}

	/**
	 * A CSV answer without a header row: each value is keyed by its column.
	 */
	@Test
	void csvRowsWithoutAHeader() throws Exception {
		// Two lines with no header row.
		HttpServer server = serve(200, "a,b\n1,2\n");
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			List<JSONObject> rows = new ArrayList<>();
			Objects listener = new Objects() {
				public void updateData(JSONObject data) {
					rows.add(data);
				}
			};
			// false asks for no header row, so each line reaches the listener through updateData
			// with its values keyed "0", "1" and so on.
			RestAPIAbstractCollector.parseCSVResponseToJSON(new RestAPIRequest(base, base + "csv"), listener, false, null);
			assertEquals("[{\"0\":\"a\",\"1\":\"b\"}, {\"0\":\"1\",\"1\":\"2\"}]", rows.toString());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * A server on 127.0.0.1 that answers every request with the code and body.
	 */
	static HttpServer serve(int code, String text) throws Exception {
		// Port 0 picks a free port; backlog 0 leaves the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		server.createContext("/", exchange -> {
			// The length is known in advance, so the body is sent with a fixed Content-Length.
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			// Closing the exchange ends the response, so the client sees a complete answer.
			exchange.close();
		});
		server.start();
		return server;
	}
}
