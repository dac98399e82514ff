package com.calvodex.o365.server.http;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;

/**
 * Plain HTTP calls with a bearer token. The caller reads the answer, whatever its status.
 */
public class RequestHandler {

	private static final HttpClient CLIENT = HttpClients.createSystem();

	public static HttpResponse makeRequest(String url, String token, String method) throws Exception {
		return makeRequest(url, token, method, null, null, null);
	}

	/**
	 * body is sent as JSON; query parameters are added to the URL's own; a null token sends no
	 * Authorization header.
	 */
	public static HttpResponse makeRequest(String url, String token, String method, String body, Map<String, String> query, Map<String, String> headers) throws Exception {
		URIBuilder uri = new URIBuilder(url);
		if (query != null) {
			query.forEach(uri::addParameter);
		}
		RequestBuilder request = RequestBuilder.create(method).setUri(uri.build());
		if (token != null) {
			request.setHeader("Authorization", "Bearer " + token);
		}
		if (headers != null) {
			headers.forEach(request::setHeader);
		}
		if (body != null) {
			request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		}
		return CLIENT.execute(request.build());
	}
}
