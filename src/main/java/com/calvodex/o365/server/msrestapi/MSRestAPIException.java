package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.restapi.RestAPIException;

import org.json.JSONObject;

/**
 * A failed Microsoft 365 REST call, a RestAPIException: the HTTP status (or a product code), the
 * service's error code and message, and the exception behind it.
 */
public class MSRestAPIException extends RestAPIException {

	private final String errorCode;

	public MSRestAPIException(int statusCode, String message, Throwable cause) {
		this(statusCode, null, message, cause);
	}

	public MSRestAPIException(RestAPIException cause) {
		this(cause.getStatusCode(), null, cause.getMessage(), cause);
	}

	public MSRestAPIException(int statusCode, String errorCode, String message, Throwable cause) {
		super(statusCode, message, cause, null);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Exception getException() {
		return getCause() instanceof Exception ? (Exception) getCause() : this;
	}

	/**
	 * The service's message when the cause carries one, else this exception's.
	 */
	public String getErrorMessage() {
		return getCause() != null && getCause().getMessage() != null ? getCause().getMessage() : getMessage();
	}

	/**
	 * The text a job shows for the failure.
	 */
	public String getCustomMessage() {
		return getErrorMessage();
	}

	/**
	 * The failure as a report run records it: NATIVE_ERROR_MESSAGE and ERROR_CODE.
	 */
	public JSONObject getError() {
		return new JSONObject().put("NATIVE_ERROR_MESSAGE", getCustomMessage()).put("ERROR_CODE", getStatusCode());
	}
}
