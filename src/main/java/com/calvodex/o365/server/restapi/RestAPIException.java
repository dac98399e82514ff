package com.calvodex.o365.server.restapi;

/**
 * A failed REST call: the HTTP status, or -1 when there is none, and the URL called.
 */
public class RestAPIException extends Exception {

	private final int statusCode;
	private final String url;

	public RestAPIException(int statusCode, String message, Exception cause) {
		this(statusCode, message, cause, null);
	}

	public RestAPIException(int statusCode, String message, Throwable cause, String url) {
		super(message, cause);
		this.statusCode = statusCode;
		this.url = url;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Log lines name the URL called, when there is one.
	 */
	@Override
	public String toString() {
		return url == null ? super.toString() : super.toString() + " (" + url + ")";
	}
}
