/*
 * Carries out per-class operations for one class name on a connection. Most of them call routines
 * in %apiXTGlobals through the connection's callCOSFunction and turn the string reply into a
 * boolean or an exception. The class name is normalised once, at construction, into
 * __CacheClassName, and every routine call and node reference here uses that form. Node references
 * are bound to the connection handle only in a thread-specific session. They take the ECP settings
 * and type info stored on this object.
 */
package com.selberix.globals.internal.isc;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.internal.Session;

public class ClassInternalJNI implements ClassInternal
{
    /**
     * ECP mode is left unset, so node references made from this object get no ECP settings.
     */
    public ClassInternalJNI(GlobalsConnectionJNIInternal connection, String className, String namespace)
    {
        __connection = connection;
        __className = className;
        setCacheClassName(className);
        __namespace = namespace;
        __ECPMode = 0;
        __ECPRangeSize = 0;
        __ECPModeInitialized = false;
        __typeInfo = null;
        __classGlobalName = null;
    }
    
    public ClassInternalJNI(GlobalsConnectionJNIInternal connection, String className, String namespace, int ECPMode)
    {
        __connection = connection;
        __className = className;
        setCacheClassName(className);
        __namespace = namespace;
        __ECPMode = ECPMode;
        __ECPRangeSize = 0;
        // Only a positive ECPMode marks the mode as set. A zero or negative value is stored but is
        // never applied to node references.
        if (__ECPMode > 0)
        {
        	__ECPModeInitialized = true;
        } else
        {
        	__ECPModeInitialized = false;
        } 
        __typeInfo = null;
        __classGlobalName = null;
    }
    
    public ClassInternalJNI(GlobalsConnectionJNIInternal connection, String className, String namespace, int ECPMode, int ECPRangeSize)
    {
        __connection = connection;
        __className = className;
        setCacheClassName(className);
        __namespace = namespace;
        __ECPMode = ECPMode;
        // The range size matters only when the mode is set and the size is greater than 0. It then
        // selects the two-argument setECPMode.
        __ECPRangeSize = ECPRangeSize;
        if (__ECPMode > 0)
        {
        	__ECPModeInitialized = true;
        } else
        {
        	__ECPModeInitialized = false;
        } 
        __typeInfo = null;
        __classGlobalName = null;
    }
    
    private void setCacheClassName(String className)
    {
        // A name without a dot gets the prefix User., so Person becomes User.Person while
        // Sample.Person stays as it is. A null name throws NullPointerException.
        if (className.indexOf('.') == -1)
             __CacheClassName = "User." + className;
        else
             __CacheClassName = className;
    }
    
    public NodeReferenceJNIInternal createNodeReferenceInternal()
    {   
    	NodeReferenceJNIInternal retval;
    	// A thread-specific session binds the reference to this connection's native handle. The
    	// other form gets no handle.
    	if (Session.getSessionType() == Session.SESSION_TYPE_THREAD_SPECIFIC)
    	{
            retval = new NodeReferenceJNIInternal(__connection.impl(), __CacheClassName, true);
    	} else
    	{
            retval = new NodeReferenceJNIInternal(__CacheClassName, true);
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
        // Type info set through setTypeInfo reaches only the references created after that call.
        if (__typeInfo != null)
        	retval.setTypeInfo(__typeInfo);
        return retval;
    }
   
    /**
     * Only the exact reply timeout counts as a failure. Any other reply is taken as success. The
     * method is synchronized with stopIndexing and setTypeInfo, so these calls on one object do
     * not overlap.
     */
    public synchronized void startIndexing()
    {
        String retval = __connection.callCOSFunction("startIndexing", "%apiXTGlobals", new String[] {__CacheClassName});
        String timeout = "timeout";
        if (retval.equals(timeout)) throw new GlobalsException("Timed out attempting to start indexing");
    }
    
    public synchronized void stopIndexing()
    {
        String retval = __connection.callCOSFunction("stopIndexing", "%apiXTGlobals", new String[] {__CacheClassName});
        String timeout = "timeout";
        if (retval.equals(timeout)) throw new GlobalsException("Timed out attempting to stop indexing");
    }
    
    public boolean waitForIndexing(int timeout, long lastID)
    {
        // timeout and lastID are sent as decimal strings. Only a reply of exactly 0 gives false,
        // and any other reply gives true.
        String retval = __connection.callCOSFunction("waitForIndexing", "%apiXTGlobals", new String[] {__CacheClassName, Integer.toString(timeout), Long.toString(lastID)});
        if (retval.equals("0")) return false;
        else return true;
    }
    
    public void killExtent()
    {
        // Calls the same routine as cleanupExtent, with an extra argument true. A non-empty reply
        // is treated as error text and thrown.
        String retval = __connection.callCOSFunction("cleanupExtent", "%apiXTGlobals", new String[] {__CacheClassName, "true"});
        if (retval.length() != 0)
        	throw new GlobalsException("cleanupExtent^%apiXTGlobals returned error: " + retval);
    }
    
    public void cleanupExtent()
    {
        String retval = __connection.callCOSFunction("cleanupExtent", "%apiXTGlobals", new String[] {__CacheClassName});
        if (retval.length() != 0)
        	throw new GlobalsException("cleanupExtent^%apiXTGlobals returned error: " + retval);
    }
    
    public boolean hasIndexes()
    {
        return hasIndexesImpl(__CacheClassName);
    }
    
    public synchronized void setTypeInfo(TypeInfo typeInfo)
    {
    	__typeInfo = typeInfo;
    }
    
    private native void killExtentImpl(String className, String namespace, boolean manageLocks);

    private native boolean hasIndexesImpl(String className);

    private native boolean waitForIndexingImpl(int timeout, String className, String namespace, int pollInterval, long lastID);
    
    private GlobalsConnectionJNIInternal __connection;
    private String __className;
    /**
     * The normalised class name, with the User. prefix added when needed.
     */
    private String __CacheClassName;
    private String __namespace;
    private int __ECPMode;
    private int __ECPRangeSize;
    /**
     * True only when a positive ECP mode was given. It decides whether node references receive ECP
     * settings.
     */
    private boolean __ECPModeInitialized;
    private TypeInfo __typeInfo;
    private String __classGlobalName;
}
