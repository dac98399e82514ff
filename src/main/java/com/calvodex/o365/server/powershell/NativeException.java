package com.calvodex.o365.server.powershell;

import org.json.JSONObject;

/**
 * Errors of a PowerShell run. A caller passes a new one in; an error recorded on it, or thrown
 * with it, carries NATIVE_ERROR_MESSAGE, ERROR_CODE and UNMODIFIED_ERROR_MSG.
 */
public class NativeException extends Exception {

	private JSONObject errors;

	public NativeException() {
	}

	NativeException(String message, int errorCode) {
		super(message);
		setError(message, errorCode);
	}

	void setError(String message, int errorCode) {
		errors = new JSONObject().put("NATIVE_ERROR_MESSAGE", message).put("ERROR_CODE", errorCode).put("UNMODIFIED_ERROR_MSG", message);
	}

	/**
	 * Null while no error is recorded.
	 */
	public JSONObject getErrors() {
		return errors;
	}

	public JSONObject getErrorMessage() {
		return errors;
	}
}
