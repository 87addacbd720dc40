/*
 * Creates native-library database connections, picking the non-threaded or threaded variant from a
 * process-wide default type. The default starts non-threaded;
 * LCBJNIThreadDatabaseConnection.setSessionType switches it to threaded when it first claims the
 * session type, after which createJNIDatabaseConnection returns threaded connections.
 */
package com.selberix.xdo;

import com.selberix.internal.lcbjni.LCBJNIDatabaseConnection;
import com.selberix.internal.lcbjni.LCBJNINonThreadDatabaseConnection;
import com.selberix.internal.lcbjni.LCBJNIThreadDatabaseConnection;

public class DatabaseConnectionFactory {
	
	private final static int CONNECTION_TYPE_NON_THREADED = 1;
	private final static int CONNECTION_TYPE_THREADED = 2;

	/**
	 * Volatile so the unsynchronized read in createJNIDatabaseConnection sees the value last
	 * written by the synchronized setters.
	 */
	private static volatile int defaultConnectionType = CONNECTION_TYPE_NON_THREADED;

	public static LCBJNIDatabaseConnection createJNIDatabaseConnection() {
		if (defaultConnectionType == CONNECTION_TYPE_NON_THREADED)
			return new LCBJNINonThreadDatabaseConnection();
		else
			return new LCBJNIThreadDatabaseConnection();
	}

	public static LCBJNIDatabaseConnection createJNINonThreadDatabaseConnection() {
		return new LCBJNINonThreadDatabaseConnection();
	}


	public static LCBJNIDatabaseConnection createJNIThreadDatabaseConnection() {
		return new LCBJNIThreadDatabaseConnection();
	}

	public static synchronized void setConnectionTypeThreaded() {
		defaultConnectionType = CONNECTION_TYPE_THREADED;
	}
	public static synchronized void setConnectionTypeNonThreaded() {
		defaultConnectionType = CONNECTION_TYPE_NON_THREADED;
	}
}
