package com.selberix.globals;

public class GlobalsException extends RuntimeException {

	private int errorCode;

	public GlobalsException(String msg) {
		super(msg);
		errorCode = 0;
	}

	/**
	 * Codes seen in GlobalsTest are 401 for use before connect, 403 for a null namespace and 404
	 * for a list buffer size of 0.
	 */
	public GlobalsException(String msg, int code) {
		super(msg);
		errorCode = code;
	}

	/**
	 * Returns the error code given when this exception was created, or 0 if none was given.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
