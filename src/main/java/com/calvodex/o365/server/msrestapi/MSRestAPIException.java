package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.restapi.RestAPIException;

/**
 * A failed Microsoft 365 REST call: the HTTP status (or a product code), the service's error code
 * and message, and the exception behind it.
 */
public class MSRestAPIException extends Exception {

	private final int statusCode;
	private final String errorCode;

	public MSRestAPIException(int statusCode, String message, Throwable cause) {
		this(statusCode, null, message, cause);
	}

	public MSRestAPIException(RestAPIException cause) {
		this(cause.getStatusCode(), null, cause.getMessage(), cause);
	}

	public MSRestAPIException(int statusCode, String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
	}
}
