package com.selberix.globals;

/**
 * Walks the names of the globals of a namespace.
 */
public interface GlobalsDirectory {

	/**
	 * Each call steps on from the last name returned. The argument form starts the walk from the
	 * given name instead.
	 */
	public String nextGlobalName();
	public String nextGlobalName(String globalName);
	public String previousGlobalName();
	public String previousGlobalName(String globalName);
	/**
	 * After refresh, names created since are found. After close, refresh throws GlobalsException.
	 */
	public void refresh();
	public void close();

}
