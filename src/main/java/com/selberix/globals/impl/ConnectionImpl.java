/*
 * Presents a Connection that forwards every operation unchanged to another Connection, obtained
 * from ConnectionContext.getConnection() when the wrapper is built. The wrapper keeps no state
 * besides that delegate. Connection status, namespace, transaction level and locks all live in the
 * delegate, so calls must follow whatever order it requires, such as connecting before use.
 */
package com.selberix.globals.impl;

import com.selberix.globals.Connection;
import com.selberix.globals.ConnectionContext;
import com.selberix.globals.GlobalsDirectory;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

public class ConnectionImpl implements Connection {

	/**
	 * Set once in the constructor and never replaced, so a wrapper stays bound to the connection
	 * that was current when it was built, even if ConnectionContext later returns a different one.
	 */
	private Connection __impl;

	public ConnectionImpl() {
		__impl = ConnectionContext.getConnection();
	}

	@Override
	public void connect() {
		__impl.connect();
	}

	@Override
	public void connect(String namespace, String user, String password) {
		__impl.connect(namespace, user, password);
	}

	@Override
	public void close() {
		__impl.close();
	}

	@Override
	public boolean isConnected() {
        return (__impl.isConnected());
	}

	@Override
	public void setNamespace(String namespace) {
		__impl.setNamespace(namespace);
	}

	@Override
	public String getNamespace() {
		return __impl.getNamespace();
	}

	@Override
	public void startTransaction() {
		__impl.startTransaction();
	}

	@Override
	public void commit() {
		__impl.commit();
	}

	@Override
	public void rollback() {
		__impl.rollback();
	}

	@Override
	public void rollback(int levels) {
		__impl.rollback(levels);
	}

	@Override
	public int transactionLevel() {
		return __impl.transactionLevel();
	}

	@Override
	public void releaseAllLocks() {
		__impl.releaseAllLocks();
	}

	/**
	 * The node reference, list and directory factories return the delegate's objects as they are,
	 * not wrapped in NodeReferenceImpl, ValueListImpl or GlobalsDirectoryImpl.
	 */
	@Override
	public NodeReference createNodeReference() {
		return __impl.createNodeReference();
	}

	@Override
	public NodeReference createNodeReference(String globalname) {
		return __impl.createNodeReference(globalname);
	}

	@Override
	public ValueList createList() {
		return __impl.createList();
	}

	@Override
	public ValueList createList(int bufferSize) {
		return __impl.createList(bufferSize);
	}

	@Override
	public GlobalsDirectory createGlobalsDirectory() {
		return __impl.createGlobalsDirectory();
	}

	/**
	 * args is already an Object[], so Java passes that same array to the delegate's varargs
	 * parameter instead of wrapping it again; callFunction("f", "r", 1, "x") reaches the delegate
	 * with the two arguments 1 and "x" intact.
	 */
	@Override
	public Object callFunction(String functionName, String routineName, Object ...args) {
		return __impl.callFunction(functionName, routineName, args);
	}

	@Override
	public Object callBytesFunction(String functionName, String routineName, Object ...args) {
		return __impl.callBytesFunction(functionName, routineName, args);
	}

	@Override
	public void callProcedure(String procedureName, String routineName, Object ...args) {
		__impl.callProcedure(procedureName, routineName, args);
	}

	@Override
	public Object callClassMethod(String className, String methodName, Object ...args) {
		return __impl.callClassMethod(className, methodName, args);
	}

	@Override
	public Object callBytesClassMethod(String className, String methodName, Object ...args) {
		return __impl.callBytesClassMethod(className, methodName, args);
	}

	@Override
	public void callVoidClassMethod(String className, String methodName, Object ...args) {
		__impl.callVoidClassMethod(className, methodName, args);
	}

	@Override
	public String getProductVersion() {
		return __impl.getProductVersion();
	}

}
