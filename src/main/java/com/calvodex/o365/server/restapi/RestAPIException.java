package com.calvodex.o365.server.restapi;

/**
 * A failed REST call: the HTTP status, or -1 when there is none, and the URL called.
 */
public class RestAPIException extends Exception {

	private final int statusCode;

	public RestAPIException(int statusCode, String message, Exception cause) {
		this(statusCode, message, cause, null);
	}

	/**
	 * The URL only names the call in the message of the cause chain's log lines.
	 */
	public RestAPIException(int statusCode, String message, Throwable cause, String url) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
