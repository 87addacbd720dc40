/*
 * Defines a session with one database namespace: connecting and switching namespace, nested
 * transactions, locks, and factories for node references, value lists and directory walkers, plus
 * calls into server routines and class methods.
 */
package com.selberix.globals;

/**
 * A connection to a database namespace: node references, lists, transactions, locks and server calls.
 */
public interface Connection {

	public void connect();
	public void connect(String namespace, String user, String password);
	public void close();
	public boolean isConnected();
	public void setNamespace(String namespace);
	public String getNamespace();
	/**
	 * Transactions nest: in GlobalsTest, commit at level 2 only ends that level, rollback(1) drops
	 * one level, and rollback() undoes every open level back to 0.
	 */
	public void startTransaction();
	public void commit();
	public void rollback();
	public void rollback(int levels);
	public int transactionLevel();
	public void releaseAllLocks();
	public NodeReference createNodeReference();
	public NodeReference createNodeReference(String globalname);
	public ValueList createList();
	public ValueList createList(int bufferSize);
	public GlobalsDirectory createGlobalsDirectory();
	public Object callFunction(String functionName, String routineName, Object ...args);
	public Object callBytesFunction(String functionName, String routineName, Object ...args);
	public void callProcedure(String procedureName, String routineName, Object ...args);
	public Object callClassMethod(String className, String methodName, Object ...args);
	public Object callBytesClassMethod(String className, String methodName, Object ...args);
	public void callVoidClassMethod(String className, String methodName, Object ...args);
	public String getProductVersion();

}
