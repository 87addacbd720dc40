package com.selberix.internal.lcbjni;

import com.selberix.globals.internal.Session;
import com.selberix.globals.internal.ThreadSpecificSession;
import com.selberix.xdo.DatabaseConnectionFactory;
import com.selberix.xdo.XDOException;

/**
 * This class contains methods to manage thread specific connections to the Cache database. 
 */
public class LCBJNIThreadDatabaseConnection extends LCBJNIDatabaseConnection {

	// the native library is loaded by the static initializer
	public static void loadLibrary() {
	}

	protected void checkSessionType() throws XDOException {
		// Only threaded mode is accepted; non-threaded means a non-threaded connection claimed
		// the process first.
		if (sessionType != SESSION_TYPE_THREAD_SPECIFIC) {
			if (sessionType == SESSION_TYPE_NON_THREAD_SPECIFIC)
				throw new XDOException("Cannot open thread-specific XDO database connection, non-thread-specific connection already exists");
			else
				throw new XDOException("Cannot open thread-specific XDO database connection, connection of a different type already exists");
		}
	}

	static {
		// The library loads only if this class claimed threaded mode or already held it. Otherwise
		// nothing loads and checkSessionType rejects later connections.
		if (setSessionType()) {
			try {
				System.loadLibrary("lcbjnit");
			} catch (java.lang.UnsatisfiedLinkError e) {
				// Records the message in Session before rethrowing.
				Session.unsatisfiedLinkError = e.getMessage();
				throw e;
			}
		}
	}

	protected synchronized static boolean setSessionType() {
		// The first caller fixes the type for the process; synchronized so that two callers cannot
		// both claim it from unknown.
		if (sessionType == SESSION_TYPE_UNKNOWN) {
			sessionType = SESSION_TYPE_THREAD_SPECIFIC;
			// This also makes the factory's default connection threaded.
			DatabaseConnectionFactory.setConnectionTypeThreaded();
			if (Session.getSessionType() == Session.SESSION_TYPE_UNKNOWN)
				ThreadSpecificSession.loadLibrary();
			return true;
		}
		if (sessionType == SESSION_TYPE_THREAD_SPECIFIC) return true;
		return false;
	}
 }
