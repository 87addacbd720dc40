/*
 * Declares what a connection to the Cache database offers: opening and dropping a namespace
 * session, creating or opening DynamicObject instances by class name, building indices, and
 * transaction and concurrency control, with every failure reported as XDOException.
 */
package com.selberix.xdo;

/**
 * Connection to the Cache database.
 */
public interface DatabaseConnection {

	public void connect(String namespace, String user, String password) throws XDOException;

	/**
	 * Drops the connection to the Cache database.
	 */
	public void disconnect() throws XDOException;

	public DynamicObject createNew(String className) throws XDOException;

	public DynamicObject openId(String className, String id) throws XDOException;

	/**
	 * Same as the two-argument openId but also takes a concurrency level and a timeout.
	 */
	public DynamicObject openId(String className, String id, int concurrencyLevel, int timeout) throws XDOException;

	public void buildIndices(String className) throws XDOException;

	public void startTransaction() throws XDOException;
	public void commit() throws XDOException;
	public void rollback() throws XDOException;
	public int transactionLevel() throws XDOException;
	/**
	 * Setter and getter pair for the connection's default concurrency level.
	 */
	public void setDefaultConcurrencyLevel(int level) throws XDOException;
	public int getDefaultConcurrencyLevel() throws XDOException;

}
