package com.selberix.internal.lcbjni;

import com.selberix.xdo.DatabaseConnection;
import com.selberix.xdo.DynamicObject;
import com.selberix.xdo.XDOException;

/**
 * 	This class represents a connection to a Cache database.
 * 	<p>
 *	It is used to connect to a Cache database to open objects or
 * 	for transactions.  Only one type (threaded/non-threaded) of
 * 	connection can be used during the program.
 * 	<p>
 */
public class LCBJNIDatabaseConnection implements DatabaseConnection {
  /* user available methods */

  /**
   *	Connect to a Cache database.
   *	<p>
   *	This method is used to connect to a Cache database.  The namespace of
   *	the database must be provided.
   *	<p>
   *	@param namespace	namespace of the database.
   *	@param user		login name.
   *	@param password		password.
   *	@exception XDOException if not successful.
   */
  public void connect(String namespace, String user, String password) throws XDOException {
    // Runs before the native connect, so a subclass can refuse a connection whose session type
    // clashes with the one already chosen for the process; the base version accepts every type.
    checkSessionType();
    // Whatever connectImpl returns becomes the handle that every later call on this connection
    // passes to native code; a second connect replaces it without disconnecting the first.
    __impl = connectImpl(namespace, user, password);
  }

  /**
   *	Disconnect from a Cache database.
   *	<p>
   *	This method is used to disconnect from a Cache database.
   *	@exception XDOException if not successful.
   */
  public void disconnect() throws XDOException {
    // The handle is passed as is and is not reset, so calls made after disconnect still hand the
    // old value to native code.
    disconnectImpl(__impl);
  }

  /* XDO-related methods */

  /**
   *   	Creates a new DynamicObject instance of the defined class.
   *   	<p>
   *   	This method is used to createNew a new DynamicObject system memory and return
   *   	a reference to this object. The new object is created in system memory, i.e.
   *   	it does not have its own disk space allocated with it.  To save this
   *   	object into the database, either the insert() or save() method must be called.
   *   	<p>
   *   	@param className	Class name of the DynamicObject to be created.
   *   	@return			a DynamicObject instance wrapping the new object.
   *   	@exception XDOException	generic XDO exception
   *   	@see insert
   *   	@see save
   */
  public DynamicObject createNew(String className) throws XDOException {
    // The wrapper takes the native handle returned for the new object; its state lives in native
    // memory until insert or save is called.
    return new LCBJNIDynamicObject(createNewImpl(__impl, className));
  }

  /**
   *	Opens an existing persistent DynamicObject instance.
   *	<p>
   *	This method is used to open an existing persistent DynamicObject instance
   *	and return a reference to this object.  The data for the object is
   *	brought from the database into system memory.
   *	<p>
   *	@param className	Class name of the existing DynamicObject to be opened.
   *	@param id		string containing index value of the object.
   *	@return			a DynamicObject instance wrapping the opened object.
   *	@exception XDOException	generic XDO exception
   */
  public DynamicObject openId(String className, String id) throws XDOException {
    return new LCBJNIDynamicObject(openIdImpl(__impl, className, id));
  }

  /**
   *	Opens an existing persistent DynamicObject instance.
   *	<p>
   *	This method is used to open an existing persistent DynamicObject instance
   *	and return a reference to this object.  The data for the object is
   *	brought from the database into system memory.
   *	<p>
   *	@param className	Class name of the existing DynamicObject to be opened.
   *	@param id		string containing index value of the object.
   *    @param concurrency	one of CONCURRENCY_SHARED_READ,
   *				CONCURRENCY_EXCLUSIVE_DELETE or
   *				CONCURRENCY_EXCLUSIVE_UPDATE constants.
   *    @param timeout		time to wait in seconds until a lock on a resource
   *				cannot be acquired
   *	@return			a DynamicObject instance wrapping the opened object.
   *	@exception XDOException	generic XDO exception
   */
  public DynamicObject openId(String className, String id, int concurrency, int timeout) throws XDOException {
    // The concurrency and timeout values go to native code unchecked.
    return new LCBJNIDynamicObject(openIdImpl(__impl, className, id, concurrency, timeout));
  }

  /**
   *	Builds all indices defined for the designated persistent DynamicObject class.
   *	<p>
   *	This method is used to build all of the indices defined for the designated 
   *	DynamicObject class.
   *	<p>
   *	@param className	Class name of the DynamicObject class.
   *	@exception XDOException	generic XDO exception
   */
  public void buildIndices(String className) throws XDOException {
      buildIndicesImpl(__impl, className);
  }

  /**
   *	Starts a transaction.
   *	<p>
   *	This method is used to start the current transaction on the database.
   *	Transactions can be nested.
   *	<p>
   */
  public void startTransaction() throws XDOException {
    startTransactionImpl(__impl);
  }

  /**
   *	Commits a transaction.
   *	<p>
   *	This method is used to commit the current transaction on the database.
   *	<p>
   */
  public void commit() throws XDOException {
    commitImpl(__impl);
  }

  /**
   *	Rollback a transaction.
   *	<p>
   *	This method is used to rollback the current transaction on the database.
   *	<p>
   */
  public void rollback() throws XDOException {
    rollbackImpl(__impl);
  }

  /**
   *	Return a database transaction level.
   *	<p>
   *	This method is used to obtain the nesting level of the current transaction on the database.
   *	<p>
   */
  public int transactionLevel() throws XDOException {
    return transactionLevelImpl(__impl);
  }

  /**
   *	Sets the default concurrency lock.
   *	<p>
   *	This method is use to set a default concurrency lock for the database.
   *	<p>
   *    @param level	One of CONCURRENCY_SHARED_READ,
   *				CONCURRENCY_EXCLUSIVE_DELETE or
   *				CONCURRENCY_EXCLUSIVE_UPDATE constants.
   */
  public void setDefaultConcurrencyLevel(int level) throws XDOException {
    setDefaultConcurrencyLevelImpl(__impl, level);
  }

  /**
   *	Gets the default concurrency lock.
   *	<p>
   *	This method is use to get the default concurrency lock for the database.
   *	<p>
   */
  public int getDefaultConcurrencyLevel() throws XDOException {
    return getDefaultConcurrencyLevelImpl(__impl);
  }


  /* private native connection methods */

  // Implementations of methods defined in this interface.

  private native long connectImpl(String namespace, String user, String password);
  private native void disconnectImpl(long impl);
  private native long createNewImpl(long impl, String className);
  private native long openIdImpl(long impl, String className, String id);
  private native long openIdImpl(long impl, String className, String id, int concurrency,
                                 int timeout);
  private native void buildIndicesImpl(long impl, String className);
  private native void startTransactionImpl(long impl);
  private native void commitImpl(long impl);
  private native void rollbackImpl(long impl);
  private native int transactionLevelImpl(long impl);
  private native void setDefaultConcurrencyLevelImpl(long impl, int level);
  private native int getDefaultConcurrencyLevelImpl(long impl);
  
  /* private data */
  
  protected static final int SESSION_TYPE_UNKNOWN = 0;
  protected static final int SESSION_TYPE_NON_THREAD_SPECIFIC = 1;
  protected static final int SESSION_TYPE_THREAD_SPECIFIC = 2;

  /**
   * Native handle for this connection; it stays zero until connect succeeds and is not cleared by
   * disconnect.
   */
  private long __impl;          
  
  /**
   * Hook called at the start of connect; subclasses throw XDOException when the process session
   * type does not match their own.
   */
  protected void checkSessionType() throws XDOException {
    // no-op in this base class
  }

  public static int getSessionType() {
	  return sessionType;
  }

  /**
   * Synchronized, so two threads cannot both see the type as unknown here; calling the non-thread
   * class makes its static initializer run, which picks the non-thread type and loads the native
   * library. Once any type is set this does nothing.
   */
  public static synchronized void loadLibrary() {
		if (sessionType == SESSION_TYPE_UNKNOWN) {
			LCBJNINonThreadDatabaseConnection.loadLibrary();
		}
  }
  
  /**
   * Shared by every connection subclass and set at most once from unknown, which is why only one
   * connection type can be used during the program.
   */
  protected static int sessionType = SESSION_TYPE_UNKNOWN;

}
