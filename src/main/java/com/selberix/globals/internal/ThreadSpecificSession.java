package com.selberix.globals.internal;

import com.selberix.globals.ConnectionContext;
import com.selberix.globals.GlobalsException;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

import java.lang.reflect.Method;

/**
 * This implementation of {@link Session} is for "thread-specific" connections.
 */ 
public class ThreadSpecificSession extends Session
{
    /**
     * `ThreadSpecificSession` loads the JNI interface `mdsjnit` library when a thread-specific session can be used.
     */
    static
    {
        // Load the native library only if this process may use a thread-specific session
        boolean threadSpecificGlobals = setSessionType();
        // Runs once, at class initialization. If another session type was registered first, the
        // library is never loaded, and a later call to loadLibrary cannot retry it.
        if (threadSpecificGlobals) {
            System.loadLibrary("mdsjnit");
        }
    }

    /**
     * Constructor mainly used to associate the `Session` with the given {@link com.selberix.globals.Connection Connection}.
     * 
     * @param conn
     *            The connection to associate the `Session` with.
     */
    public ThreadSpecificSession(GlobalsConnectionJNI conn)
    {
        super(conn);
    }

    /**
     * Method that creates a node reference within this session
     * 
     * @return Newly created node reference.
     */
    @Override
    public NodeReference createNodeReference()
    {
        // The node reference is bound to this connection's native handle. The other factory
        // methods below bind their objects the same way.
        return new NodeReferenceJNI(__connection.impl());
    }

    /**
     * Method that creates a new node reference within this session initialized by globalName
     * 
     * @param globalName
     *            Starting global reference
     * @return Newly created node reference.
     */
    @Override
    public NodeReference createNodeReference(String globalName)
    {
        return new NodeReferenceJNI(__connection.impl(), globalName);
    }

    /**
     * Method that creates an empty ValueList instance within this session
     * 
     * @return Newly created value list.
     */
    @Override
    public ValueList createList()
    {
        return new ValueListJNI(__connection.impl());
    }

    /**
     * Method that creates an empty ValueList instance within this session
     * 
     * @param bufferSize
     *            Initial buffer size for this list
     * @return newly created value list
     */
    @Override
    public ValueList createList(int bufferSize)
    {
        return new ValueListJNI(__connection.impl(), bufferSize);
    }

    /**
     * Method does some checking to make sure multiple connections of differing types (that is,
     * thread-specific and non-thread-specific connections) are not opened simultaneously.
     * @throws GlobalsException
     *             if a non-thread-specific connection already exists
     * @throws GlobalsException
     *             if a connection of a different type already exists
     */
    @Override
    protected void checkSessionType()
    {
        // Only a thread-specific session type passes.
        if (sessionType != SESSION_TYPE_THREAD_SPECIFIC)
        {
            if (sessionType == SESSION_TYPE_NON_THREAD_SPECIFIC)
            {
                throw new GlobalsException("Cannot start thread-specific connection, non-thread-specific connection already exists");
            } else
            {
                throw new GlobalsException("Cannot start thread-specific connection, connection of a different type already exists");
            }
        }
    }

    /**
     * Does nothing itself; calling it makes sure the class is initialized, which loads the native library.
     */
    public static void loadLibrary() {}

    /**
     * Method checks to make sure another connection has not already been opened and is of type embedded Globals.
     * If target programming environment is compiled to use the embedded Globals, system resources in these methods
     * need to be initialized differently.
     *
     * @return true if the session is thread-specific, false otherwise
     */
    protected static synchronized boolean setSessionType()
    {
        // Stays null unless the LCBJNI class exists and getSessionType returns a value. Any
        // reflection failure, null result or non-Integer result is swallowed and treated as no
        // LCBJNI session.
        Object lcbjniSessionType = null;
        try {
            Class<?> lcbjniConnectionClass = Class.forName("com.selberix.internal.lcbjni.LCBJNIDatabaseConnection");
            try {
                // It is an LCBJNI connection, so exit unless it is embedded Globals
                Method getSessionTypeMethod = lcbjniConnectionClass.getMethod("getSessionType");
                lcbjniSessionType = getSessionTypeMethod.invoke(null);
                // A non-thread-specific LCBJNI session means no thread-specific session here, and
                // sessionType is left unchanged.
                if ((Integer)lcbjniSessionType == SESSION_TYPE_NON_THREAD_SPECIFIC) return false;
            } catch (Exception e) {} // ignore
        } catch (ClassNotFoundException e) {} // ignore
        // It is either not an LCBJNI connection or it is embedded Globals
        if (sessionType == SESSION_TYPE_UNKNOWN) {
            // No session registered yet, register that we have a thread-specific connection
            sessionType = SESSION_TYPE_THREAD_SPECIFIC;
            // select the thread-specific threading model
            ConnectionContext.setOption(1, 3);
            // Load LCBJNI native library if target programming environment is compiled to use embedded Globals
            if ((lcbjniSessionType != null) && ((Integer)lcbjniSessionType == SESSION_TYPE_UNKNOWN)) {
                // Any failure to find or invoke loadLibrary is ignored, and the session is still
                // reported as thread-specific.
                try {
                    Class<?> lcbjniConnectionClass = Class.forName("com.selberix.internal.lcbjni.LCBJNIThreadDatabaseConnection");
                    try {
                        Method loadLibraryMethod = lcbjniConnectionClass.getMethod("loadLibrary");
                        loadLibraryMethod.invoke(null);
                    } catch (Exception e) {} // ignore
                } catch (ClassNotFoundException e) {} // ignore
            }
            // The first caller claims the process-wide type. Being synchronized keeps two threads
            // from both seeing it unknown and both registering.
            return true;
        }
        // If a type is already registered, this returns true only for thread-specific, so a
        // repeated call is harmless. A non-thread-specific registration yields false.
        return (sessionType == SESSION_TYPE_THREAD_SPECIFIC);
    }

}
