package com.selberix.xdo;

public class XDOException extends Exception {
	
	private int errorCode;
	
	public static final int UNDEFINED = 0;
	public static final int CACHE_ERNOCLASS = 122;
	/**
	 * Alias for CACHE_ERNOCLASS, so both names compare equal to 122.
	 */
	public static final int CLASS_DOES_NOT_EXIST = CACHE_ERNOCLASS;
	public static final int NO_GLOBAL_NAME = 300;
	
	/**
	 * x must not be null because its stack trace is read.
	 */
	public XDOException(Throwable x) {
		super(x);
		// Takes the cause's stack trace, so the trace shows where x was thrown, not where this
		// exception was built.
		setStackTrace(x.getStackTrace());
		errorCode = UNDEFINED;
	}

	public XDOException(Throwable x, String message) {
		super(message, x);
		setStackTrace(x.getStackTrace());
		errorCode = UNDEFINED;
	}
	
	public XDOException(String msg) {
		super(msg);
		errorCode = UNDEFINED;
	}
	
	public XDOException(String msg, int code) {
		super(msg);
		errorCode = code;		
	}

	/**
	 * Returns the error code given when this exception was created.
	 * 
	 * @return int representing the error code. If not set, returns UNDEFINED value.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
