/*
 * Checks that start-up keeps rows already in the database while seeding the report details, and
 * that the HTTP front answers a POST to /api/<handler>/<method> whose body is a JSON array of
 * arguments. An unknown handler gets 404 with the path in its message, and so does a known method
 * called with no arguments.
 */
package com.calvodex.o365.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

class O365ServerTest {

	@Test
	void startCreatesTablesKeepsDataOnRestartAndServesTheFront() throws Exception {
		TestDatabase.reset();
		// The row goes in after reset has already run initDatabase once, so the second
		// initDatabase call is the re-run that must keep it.
		TestDatabase.sql("INSERT INTO \"O365Groups\" (\"HASH_ID\", \"O365_ACCOUNT_ID\") VALUES ('h1', 1)");
		O365Server.initDatabase();
		assertEquals(1, TestDatabase.rows("SELECT * FROM \"O365Groups\"").size());
		assertEquals(32, TestDatabase.rows("SELECT * FROM \"O365ReportDetails\"").size());

		// Port 0 lets the system pick a free port, and the port actually bound is read back from
		// getURI.
		Server server = O365Server.startHttp(0);
		try {
			String base = "http://127.0.0.1:" + server.getURI().getPort() + "/api/";
			HttpResponse<String> known = post(base + "ReportHandler/getReportId", "[\"ALL_GROUPS\"]");
			assertEquals(200, known.statusCode());
			// The result comes back as plain text, not wrapped in JSON.
			assertEquals("2", known.body());
			HttpResponse<String> unknown = post(base + "NoSuchHandler/run", "[]");
			assertEquals(404, unknown.statusCode());
			assertTrue(unknown.body().contains("Unknown handler: /NoSuchHandler/run"), unknown.body());
			assertEquals(404, post(base + "ReportHandler/getReportId", "[]").statusCode());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}

	static HttpResponse<String> post(String url, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
