/*
 * Provides the non-thread-specific session, where node references and lists are created without a
 * connection handle, and settles when the class loads whether the process may use this session
 * kind. The static block runs setSessionType, which uses reflection to ask whether an LCB
 * connection class already reports a thread-specific session, and backs off if so. Otherwise it
 * claims the shared sessionType if it is still unknown, sets a connection context option and may
 * load the LCB non-thread library. The native library is loaded only when setSessionType returns
 * true.
 */
package com.selberix.globals.internal;

import com.selberix.globals.ConnectionContext;
import com.selberix.globals.GlobalsException;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

import java.lang.reflect.Method;

public class NonThreadSpecificSession extends Session {

	public NonThreadSpecificSession(GlobalsConnectionJNI conn) {
		super(conn);
	}

	public NodeReference createNodeReference() {
		return new NodeReferenceJNI();
	}

	public NodeReference createNodeReference(String name) {
		return new NodeReferenceJNI(name);
	}

	public ValueList createList() {
		return new ValueListJNI();
	}

	public ValueList createList(int bufferSize) {
		return new ValueListJNI(bufferSize);
	}

	/**
	 * Throws unless the process-wide type is non-thread-specific, with its own message when a
	 * thread-specific session holds the process.
	 */
	protected void checkSessionType() {
		if ( sessionType != Session.SESSION_TYPE_NON_THREAD_SPECIFIC ) {
			if ( sessionType == Session.SESSION_TYPE_THREAD_SPECIFIC ) {
				throw new GlobalsException("Cannot start non-thread-specific connection, thread-specific connection already exists");
			}
			else {
				throw new GlobalsException("Cannot start non-thread-specific connection, connection of a different type already exists");
			}
		}
	}

	/**
	 * Calling this only triggers class loading, so the static block runs at most once.
	 */
	public static void loadLibrary() {
		// Empty method to force execution of static block
	}

	static {
		if ( setSessionType() ) {
			System.loadLibrary("mdsjni");
		}
	}

	/**
	 * Synchronized on the class so that reading and writing the shared sessionType happen as one
	 * step; returns true when this session kind already owns the process or claims it now.
	 */
	protected static synchronized boolean setSessionType() {
		// See if LCB connection exists
		Object lcbjniSessionType = null;
		try {
			Class lcbjniConnectionClass = Class.forName("com.selberix.internal.lcbjni.LCBJNIDatabaseConnection");
			Method getSessionTypeMethod;
			try {
				getSessionTypeMethod = lcbjniConnectionClass.getMethod("getSessionType");
				lcbjniSessionType = getSessionTypeMethod.invoke(null);
				// A failed lookup, a failed invoke or a ClassCastException is swallowed, leaving
				// the decision to the shared sessionType.
				if ( ((Integer) lcbjniSessionType).intValue() == SESSION_TYPE_THREAD_SPECIFIC ) {
					return false;
				}
			}
			catch (Exception e) {
			}
		}
		catch (ClassNotFoundException e) {
		}

		if ( sessionType == SESSION_TYPE_UNKNOWN ) {
			sessionType = Session.SESSION_TYPE_NON_THREAD_SPECIFIC;
			ConnectionContext.setOption(1, 2);
			// The companion library is loaded only when the LCB class reported an unknown type;
			// any failure while loading it is ignored.
			if ( lcbjniSessionType != null &&
				 ((Integer) lcbjniSessionType).intValue() == SESSION_TYPE_UNKNOWN ) {
				// Load the non-thread-specific LCBJNI library
				try {
					Class lcbjniConnectionClass = Class.forName("com.selberix.internal.lcbjni.LCBJNINonThreadDatabaseConnection");
					Method loadLibraryMethod;
					try {
						loadLibraryMethod = lcbjniConnectionClass.getMethod("loadLibrary");
						loadLibraryMethod.invoke(null);
					}
					catch (Exception e) {
					}
				}
				catch (ClassNotFoundException e) {
				}
			}
			return true;
		}
		else if ( sessionType == SESSION_TYPE_NON_THREAD_SPECIFIC ) {
			return true;
		}
		else {
			return false;
		}
	}
}
