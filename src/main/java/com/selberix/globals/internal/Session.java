/*
 * Base for session kinds: each holds a GlobalsConnectionJNI and creates node references and value
 * lists, while a static field records which session kind the process has taken.
 */
package com.selberix.globals.internal;

import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

public abstract class Session {
	
	/**
	 * Values kept in sessionType and compared with the type reported by the LCB connection.
	 */
	public static final int SESSION_TYPE_UNKNOWN = 0;
	public static final int SESSION_TYPE_NON_THREAD_SPECIFIC = 1;
	public static final int SESSION_TYPE_THREAD_SPECIFIC = 2;
	
	protected Session(GlobalsConnectionJNI conn) {
		__connection = conn;
	}
	
	public abstract NodeReference createNodeReference();
	public abstract NodeReference createNodeReference(String name);
	public abstract ValueList createList();
	public abstract ValueList createList(int bufferSize);
	
	abstract void checkSessionType();

	/**
	 * Returns the type of session currently established in this process.
	 */
	public static int getSessionType() {
		return sessionType;
	}
	
	/**
	 * Shared by every subclass; it starts as unknown and is set by
	 * NonThreadSpecificSession.setSessionType.
	 */
	protected static int sessionType = SESSION_TYPE_UNKNOWN;

	protected GlobalsConnectionJNI __connection;
	
	public static String unsatisfiedLinkError = null;
}
