/*
 * Extends the JNI connection with internal operations. These are calls to %apiXTGlobals routines
 * made natively on the __impl handle, class objects and node references that carry this
 * connection's ECP settings, and a JDBC connection that is opened on demand and cached. The
 * constructor picks the session implementation from the threading model before it creates the
 * native handle. connect runs an upgrade routine and then sends any ECP mode set beforehand. close
 * runs cleanup, closes the cached JDBC connection, and then closes the native handle if it was
 * started.
 */
package com.selberix.globals.internal.isc;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.internal.GlobalsConnectionJNI;
import com.selberix.globals.internal.Session;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class GlobalsConnectionJNIInternal extends GlobalsConnectionJNI
{
    public GlobalsConnectionJNIInternal(int threadingModel)
    {
        // Model 2 selects a non-thread-specific session and 3 a thread-specific one. Any other
        // value throws before the native handle is created.
        if (threadingModel == 2)
        {
            this.__session = new NonThreadSpecificSessionInternal(this);
        } else if (threadingModel == 3)
        {
            this.__session = new ThreadSpecificSessionInternal(this);
        } else
        {
            throw new GlobalsException("Invalid THREADING_MODEL option: " + threadingModel);
        }
        this.__JDBCConnection = null;
        this.__ECPMode = 0;
        this.__ECPRangeSize = 0;
        this.__ECPModeInitialized = false;
        // The native handle is created last, and only once the threading model has proved valid.
        this.__impl = initImpl();
    }
    
    public void connect(String namespace, String name, String password)
    {
        super.connect(namespace, name, password);
        String retval = callCOSFunction("upgradeXTGState", "%apiXTGlobals", null);
        // An empty reply means success. Any other text is thrown as an error after the base
        // connect has already finished.
        if (retval.length() != 0)
            throw new GlobalsException("upgradeXTGState^%apiXTGlobals returned error: " + retval);
        if (__ECPModeInitialized)
        {
            // A mode stored by setECPMode before connect is sent now. A reply other than 1 clears
            // the flag, so node references will not carry a mode the server refused. A reply that
            // is not a number throws NumberFormatException.
            retval = callCOSFunction("setECPMode", "%apiXTGlobals", new String[] {(new Integer(__ECPMode)).toString()});
            if (Integer.parseInt(retval) != 1)
                __ECPModeInitialized = false;
        }
    }
  
    public void close()
    {
        // Cleanup runs first, while the native connection is still open.
        callCOSProcedure("cleanup", "%apiXTGlobals", new String[0]);
        if (__JDBCConnection != null)
            try
            {
                __JDBCConnection.close();
            }
            catch (Exception ex)
            {
                // Throwing here skips the native close below, so __started remains true.
                throw new GlobalsException("Error closing JDBC connection: " + ex.getClass().getName() + ": " + ex.getMessage());
            }
        if (__started)
        {
            closeImpl(__impl);
            __started = false;
        }
    }
  
   public Connection getJDBCConnection()
   {
      String host = "SPCHOST";
      try {
         // An open cached connection is returned as it is. A closed one, or none at all, leads to
         // a new connection.
         if (__JDBCConnection != null && !__JDBCConnection.isClosed())
            return __JDBCConnection;
      } catch (SQLException ex) {
         throw new GlobalsException("Error checking whether cached SQL connection is closed: " + ex.getMessage());
      }
      try {
         String url = "jdbc:Cache://" + host + ":" + "1972" + "/" + __namespace;
         // Loading the driver class first lets DriverManager find a driver for this URL.
         Class.forName("com.selberix.jdbc.CacheDriver");
         __JDBCConnection = DriverManager.getConnection(url, __user, __password);
      } catch (Exception ex) {
         throw new GlobalsException("Error creating JDBC connection: " +
                ex.getClass().getName() + ": " + ex.getMessage());
      }
      return __JDBCConnection;
   }

    public NodeReferenceJNIInternal createNodeReferenceInternal()
    {
    	NodeReferenceJNIInternal retval;
    	// The cast must match the session type.
    	if (getSessionType() == Session.SESSION_TYPE_THREAD_SPECIFIC)
    	{
    		retval = ((ThreadSpecificSessionInternal)__session).createNodeReferenceInternal();
    	} else
    	{
    		retval = ((NonThreadSpecificSessionInternal)__session).createNodeReferenceInternal();
    	}
        // The connection-level ECP settings are applied on top of what the session produced.
        if (__ECPModeInitialized)
        {
            if (__ECPRangeSize > 0)
            {
                retval.setECPMode(__ECPMode, __ECPRangeSize);
            } else
            {
                retval.setECPMode(__ECPMode);
            }  
        }
        return retval;
    }           

    public NodeReferenceJNIInternal createNodeReferenceInternal(String globalName)
    {
    	NodeReferenceJNIInternal retval;
    	if (getSessionType() == Session.SESSION_TYPE_THREAD_SPECIFIC)
    	{
    		retval = ((ThreadSpecificSessionInternal)__session).createNodeReferenceInternal(globalName);
    	} else
    	{
    		retval = ((NonThreadSpecificSessionInternal)__session).createNodeReferenceInternal(globalName);
    	}
        if (__ECPModeInitialized)
        {
            if (__ECPRangeSize > 0)
            {
                retval.setECPMode(__ECPMode, __ECPRangeSize);
            } else
            {
                retval.setECPMode(__ECPMode);
            } 
        }
        return retval;
    }           

    public ClassInternal createClassInternal(String className)
    {
        // This overload leaves ECP unset on the class object. The others pass a mode, and a
        // positive one is applied to that class's node references.
        return new ClassInternalJNI(this, className, __namespace);
    }
    
    public ClassInternalJNI createClassInternal(String className, int ECPMode)
    {
        return new ClassInternalJNI(this, className, __namespace, ECPMode);
    }
    
    public ClassInternalJNI createClassInternal(String className, int ECPMode, int ECPRangeSize)
    {
        return new ClassInternalJNI(this, className, __namespace, ECPMode, ECPRangeSize);
    }

    public void setObjectStreams(ObjectInputStream ois, ObjectOutputStream oos)
    {
        setObjectStreamsImpl(__impl, ois, oos);
    }

    public void callCOSProcedure(String procedureName, String routineName, String[] args)
    {
        callCOSProcedureImpl(__impl, procedureName, routineName, args);
    }

    public String callCOSFunction(String functionName, String routineName, String[] args)
    {
        return callCOSFunctionImpl(__impl, functionName, routineName, args);
    }

    public NodeReferenceJNIInternal createClassNodeReference(String className)
    {
        // Builds the reference here instead of through the session. It uses the same User. prefix
        // rule as ClassInternalJNI, so Person becomes User.Person.
        String cacheClassName = getCacheClassName(className);
        NodeReferenceJNIInternal retval;
    	if (Session.getSessionType() == Session.SESSION_TYPE_THREAD_SPECIFIC)
    	{
            retval = new NodeReferenceJNIInternal(impl(), cacheClassName, true); 
    	} else
    	{
            retval = new NodeReferenceJNIInternal(cacheClassName, true);
    	}
        if (__ECPModeInitialized)
        {
            if (__ECPRangeSize > 0)
            {
                retval.setECPMode(__ECPMode, __ECPRangeSize);
            } else
            {
                retval.setECPMode(__ECPMode);
            } 
        }
        return retval;
    }   

  public boolean setECPMode(int ECPMode, int ECPRangeSize)
  {
     // Once a mode is set it cannot be replaced. A second call returns false and keeps the first
     // values.
     if (__ECPModeInitialized)
        return false;

     // Connection already started, so try calling setECPMode
     String retval;
     // Before connect, the values are only stored, and connect sends them later. After connect the
     // server must reply exactly 1, or nothing is stored. The range size is never sent; it is used
     // only for node references.
     if (__started) {
        retval = callCOSFunction("setECPMode", "%apiXTGlobals", new String[] {(new Integer(ECPMode)).toString()});
        if (!"1".equals(retval))
           return false;
     }
     __ECPMode = ECPMode;
     __ECPRangeSize = ECPRangeSize;
     __ECPModeInitialized = true;
     return true;
  }
    
    private String getCacheClassName(String className)
    {
        if (className.indexOf('.') == -1)
            return "User." + className;
        else return className;

    }
    
    protected native void callCOSProcedureImpl(long impl, String procedureName, String routineName, String[] args);

    protected native String callCOSFunctionImpl(long impl, String functionName, String routineName, String[] args);
    
    protected native void setObjectStreamsImpl(long impl, Object ois, Object oos);
    
    /**
     * Cached JDBC connection. It is null until getJDBCConnection succeeds and is closed by close.
     */
    protected Connection __JDBCConnection;
    private int __ECPMode;
    private int __ECPRangeSize;
    /**
     * Set only by a successful setECPMode. connect clears it if the server rejects the mode.
     */
    private boolean __ECPModeInitialized;
}
