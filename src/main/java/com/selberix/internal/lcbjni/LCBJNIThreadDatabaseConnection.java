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
		// Only threaded mode (2) is accepted; 1 means a non-threaded connection claimed the
		// process first.
		if (sessionType != 2) {
			if (sessionType == 1)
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

	// 0 = undetermined, 1 = non-threaded, 2 = threaded
	protected synchronized static boolean setSessionType() {
		// The first caller fixes the type for the process; synchronized so that two callers cannot
		// both claim it from 0.
		if (sessionType == 0) {
			sessionType = 2;
			// This also makes the factory's default connection threaded.
			DatabaseConnectionFactory.setConnectionTypeThreaded();
			if (Session.getSessionType() == 0)
				ThreadSpecificSession.loadLibrary();
			return true;
		}
		if (sessionType == 2) return true;
		return false;
	}
 }
