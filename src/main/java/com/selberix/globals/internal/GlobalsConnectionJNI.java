/*
 * Adapts the Connection interface to native methods: the public constructor picks a session object
 * by threading model and gets a native handle from initImpl, which the native wrappers below then
 * take as their first argument. The node-reference, globals-directory, call and version methods
 * need a prior connect, since they check the started flag and throw otherwise; close clears that
 * flag. The call methods tag each argument with a type code in a parallel byte array so the native
 * side can read the Object array. For a non-thread-specific session, connect registers a JVM
 * shutdown hook and close removes it.
 */
package com.selberix.globals.internal;

import com.selberix.globals.ByteArrayRegion;
import com.selberix.globals.Connection;
import com.selberix.globals.ConnectionContext;
import com.selberix.globals.GlobalsDirectory;
import com.selberix.globals.GlobalsException;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GlobalsConnectionJNI implements Connection {
    // arg types
    private final static int ARG_TYPE_STRING = 1;
    /**
     * Each code tags the argument at the same index in the Object array given to native; 0, which
     * has no constant, marks a null argument.
     */
    private final static int ARG_TYPE_BYTE_ARRAY = 2;
    private final static int ARG_TYPE_BYTE_ARRAY_REGION = 3;
    private final static int ARG_TYPE_INTEGER = 4;
    private final static int ARG_TYPE_LONG = 5;
    private final static int ARG_TYPE_DOUBLE = 6;

    // returnOption values
    private final static int RETURN_OPTION_STRING = 1;
    /**
     * Picked by the three class-method call variants to tell the native side whether to return a
     * String, a byte result or nothing.
     */
    private final static int RETURN_OPTION_BYTES = 2;
    private final static int RETURN_OPTION_VOID = 3;

    // Attributes
    protected boolean __started = false;
    protected String __user = null;
    protected String __password = null;
    protected String __namespace = "User";
    /**
     * Set only by the public constructor; the protected constructor leaves it null.
     */
    protected Session __session = null;
    /**
     * Appended to generated globals-directory names and post-incremented on each
     * createGlobalsDirectory call; close and connect never reset it.
     */
    protected int __globalsDirectorySequence = 1;
    protected Thread __shutdownHook = null;

    /**
     * Handle from initImpl, passed to the native wrappers and to each GlobalsDirectoryInternal;
     * the protected constructor leaves it 0.
     */
    protected long __impl = 0;

    /**
     * Creates no session and calls no native code, so neither a session nor a handle exists
     * afterwards.
     */
    protected GlobalsConnectionJNI() {
        __started = false;
        __user = null;
        __password = null;
        __namespace = "User";
        __globalsDirectorySequence = 1;
        __shutdownHook = null;
    }

    public GlobalsConnectionJNI(int threadingModel) {
        // Model 2 gets a non-thread-specific session and 3 a thread-specific one; any other value
        // throws before initImpl runs, so no native handle is made.
        if (threadingModel == 2)
            __session = new NonThreadSpecificSession(this);
        else if (threadingModel == 3)
            __session = new ThreadSpecificSession(this);
        else
            throw new GlobalsException("Invalid THREADING_MODEL option: " + threadingModel);
        __started = false;
        __user = null;
        __password = null;
        __namespace = "User";
        __impl = initImpl();
        __globalsDirectorySequence = 1;
        __shutdownHook = null;
    }

    protected void setShutdownHook() {
        // Registers at most one hook per object, and only for a non-thread-specific session; the
        // null check keeps a reconnect from adding a second hook.
        if (__session instanceof NonThreadSpecificSession &&
            __shutdownHook == null) {
            // Need to register a JVM shutdown hook which will release the connection
            __shutdownHook = new Thread() {
                public void run() {
                    try {
                        // The hook closes whatever connection ConnectionContext returns at
                        // shutdown, not necessarily this object, and ignores any exception it
                        // raises.
                        if (ConnectionContext.getConnection().isConnected())
                            ConnectionContext.getConnection().close();
                    } catch (Exception e) {}
                }
            };
            try {
                // addShutdownHook throws if the JVM is already shutting down or the hook is
                // already registered; either is ignored here.
                Runtime.getRuntime().addShutdownHook(__shutdownHook);
            } catch (Exception e) {}
        }
    }

    public void connect() {
        // The session check runs before the native connect, so if it throws, no native connection
        // is attempted.
        checkSessionType();
        String namespace = new String("User");
        String user = new String("");
        String password = new String("");
        // The fields below are set only after connectImpl returns, so a native failure leaves
        // __started false and the old namespace cached.
        connectImpl(__impl, namespace, user, password);
        __namespace = namespace;
        __user = user;
        __password = password;
        __started = true;
        // Hook registration and wrapper-class setup happen only after a successful connect.
        setShutdownHook();
        NodeReferenceJNI.initWrapperClasses();
    }

    public void connect(String namespace, String user, String password) {
        checkSessionType();
        // A null or empty namespace becomes "User", and null credentials become empty strings, the
        // same values the no-argument connect uses.
        if (namespace == null || namespace.length() == 0)
            namespace = new String("User");
        if (user == null)
            user = new String("");
        if (password == null)
            password = new String("");
        connectImpl(__impl, namespace, user, password);
        __namespace = namespace;
        __user = user;
        __password = password;
        __started = true;
        setShutdownHook();
        NodeReferenceJNI.initWrapperClasses();
    }

    public boolean isConnected() {
        return __started;
    }

    public void close() {
        // Does nothing unless connected, so a second close makes no native call; after the native
        // close the hook is removed so it will not run for this closed connection.
        if (__started) {
            closeImpl(__impl);
            __started = false;
            if (__shutdownHook != null) {
                // Unregister JVM shutdown hook
                try {
                    // removeShutdownHook throws while shutdown is in progress; that is ignored and
                    // the field then keeps the hook.
                    Runtime.getRuntime().removeShutdownHook(__shutdownHook);
                    __shutdownHook = null;
                } catch (Exception e) {}
            }
        }
    }

    public void setNamespace(String ns) {
        // There is no connected check here; the cached namespace changes only if the native call
        // returns normally. Null is rejected with code 403.
        if (ns == null)
            throw new GlobalsException("Null namespace passed to Connection.setNamespace",
                                       403);
        setNamespaceImpl(__impl, ns);
        __namespace = ns;
    }

    public String getNamespace() {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.getNamespace()");
        // Returns the value cached by connect or setNamespace, not one read from the native side.
        return __namespace;
    }

    public void releaseAllLocks() {
        // The lock and transaction methods do no Java-side checks and go straight to native.
        releaseAllLocksImpl(__impl);
    }

    public void startTransaction() {
        startTransactionImpl(__impl);
    }

    public void commit() {
        commitImpl(__impl);
    }

    public void rollback() {
        rollbackImpl(__impl);
    }

    public void rollback(int levelCount) {
        rollbackImpl(__impl, levelCount);
    }

    public int transactionLevel() {
        return transactionLevelImpl(__impl);
    }

    public NodeReference createNodeReference() {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.createNodeReference()",
                                       401);
        return __session.createNodeReference();
    }

    public NodeReference createNodeReference(String name) {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.createNodeReference()",
                                       401);
        // A null name falls back to the unnamed factory instead of passing null to the session.
        if (name == null)
            return __session.createNodeReference();
        else
            return __session.createNodeReference(name);
    }

    /**
     * Neither list factory checks the connected flag.
     */
    public ValueList createList() {
        return __session.createList();
    }

    public ValueList createList(int bufferSize) {
        // Rejects zero as well as negatives, e.g. 0 or -5, with code 404.
        if (bufferSize <= 0)
            throw new GlobalsException("Buffer size < 0 passed to Connection.createList",
                                       404);
        return __session.createList(bufferSize);
    }

    public GlobalsDirectory createGlobalsDirectory() {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.createGlobalsDirectory()",
                                       401);
        // Name is "%ISCGD" + namespace + sequence; with namespace "User" the first call gives
        // "%ISCGDUser1" and the next "%ISCGDUser2".
        String name = "%ISCGD" + __namespace + (new Integer(__globalsDirectorySequence++)).toString();
        return new GlobalsDirectoryInternal(name, __namespace, __impl);
    }

    public Object callFunction(String functionName, String routineName, Object ...args) {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.callFunction()",
                                       401);
        // Builds one code per argument by index; e.g. ("abc", 5, null, new byte[2]) gives {1, 4,
        // 0, 2}, since 5 is boxed as Integer.
        byte argTypes[] = new byte[args.length];
        for (int ii = 0; ii < args.length; ii ++) {
            Object obj = args[ii];
            if (obj == null)
                argTypes[ii] = 0;
            else if (obj instanceof String)
                argTypes[ii] = ARG_TYPE_STRING;
            else if (obj.getClass().getName().equals("[B"))
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
            else if (obj instanceof ByteArrayRegion)
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
            else if (obj instanceof Integer)
                argTypes[ii] = ARG_TYPE_INTEGER;
            else if (obj instanceof Long)
                argTypes[ii] = ARG_TYPE_LONG;
            else if (obj instanceof Double)
                argTypes[ii] = ARG_TYPE_DOUBLE;
            else
                throw new GlobalsException("Type " + obj.getClass().getName() +
                                           " cannot be passed as a function argument");
        }
        // false asks native for a String-style result; callBytesFunction passes true with the same
        // argument tagging.
        return callFunctionImpl(__impl, false, functionName, routineName, args, argTypes);
    }

    public Object callBytesFunction(String functionName, String routineName, Object ...args) {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.callBytesFunction()",
                                       401);
        byte argTypes[] = new byte[args.length];
        for (int ii = 0; ii < args.length; ii ++) {
            Object obj = args[ii];
            if (obj == null)
                argTypes[ii] = 0;
            else if (obj instanceof String)
                argTypes[ii] = ARG_TYPE_STRING;
            else if (obj.getClass().getName().equals("[B"))
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
            else if (obj instanceof ByteArrayRegion)
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
            else if (obj instanceof Integer)
                argTypes[ii] = ARG_TYPE_INTEGER;
            else if (obj instanceof Long)
                argTypes[ii] = ARG_TYPE_LONG;
            else if (obj instanceof Double)
                argTypes[ii] = ARG_TYPE_DOUBLE;
            else
                throw new GlobalsException("Type " + obj.getClass().getName() +
                                           " cannot be passed as a function argument");
        }
        // true asks native for a byte result instead of a String.
        return callFunctionImpl(__impl, true, functionName, routineName, args, argTypes);
    }

    public void callProcedure(String procedureName, String routineName, Object ...args) {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.callProcedure()",
                                       401);
        byte argTypes[] = new byte[args.length];
        for (int ii = 0; ii < args.length; ii ++) {
            Object obj = args[ii];
            if (obj == null)
                argTypes[ii] = 0;
            else if (obj instanceof String)
                argTypes[ii] = ARG_TYPE_STRING;
            else if (obj.getClass().getName().equals("[B"))
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
            else if (obj instanceof ByteArrayRegion)
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
            else if (obj instanceof Integer)
                argTypes[ii] = ARG_TYPE_INTEGER;
            else if (obj instanceof Long)
                argTypes[ii] = ARG_TYPE_LONG;
            else if (obj instanceof Double)
                argTypes[ii] = ARG_TYPE_DOUBLE;
            else
                throw new GlobalsException("Type " + obj.getClass().getName() +
                                           " cannot be passed as a function argument");
        }
        // No return option is passed because procedures return nothing.
        callProcedureImpl(__impl, procedureName, routineName, args, argTypes);
    }

    public Object callClassMethod(String className, String methodName, Object ...args) {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.callClassMethod()",
                                       401);
        byte argTypes[] = new byte[args.length];
        for (int ii = 0; ii < args.length; ii ++) {
            Object obj = args[ii];
            if (obj == null)
                argTypes[ii] = 0;
            else if (obj instanceof String)
                argTypes[ii] = ARG_TYPE_STRING;
            else if (obj.getClass().getName().equals("[B"))
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
            else if (obj instanceof ByteArrayRegion)
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
            else if (obj instanceof Integer)
                argTypes[ii] = ARG_TYPE_INTEGER;
            else if (obj instanceof Long)
                argTypes[ii] = ARG_TYPE_LONG;
            else if (obj instanceof Double)
                argTypes[ii] = ARG_TYPE_DOUBLE;
            else
                throw new GlobalsException("Type " + obj.getClass().getName() +
                                           " cannot be passed as a class method argument");
        }
        // Same tagging as callFunction; RETURN_OPTION_STRING selects a String result.
        return callClassMethodImpl(__impl, RETURN_OPTION_STRING, className, methodName, args, argTypes);
    }

    public Object callBytesClassMethod(String className, String methodName, Object ...args) {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.callBytesClassMethod()",
                                       401);
        byte argTypes[] = new byte[args.length];
        for (int ii = 0; ii < args.length; ii ++) {
            Object obj = args[ii];
            if (obj == null)
                argTypes[ii] = 0;
            else if (obj instanceof String)
                argTypes[ii] = ARG_TYPE_STRING;
            else if (obj.getClass().getName().equals("[B"))
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
            else if (obj instanceof ByteArrayRegion)
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
            else if (obj instanceof Integer)
                argTypes[ii] = ARG_TYPE_INTEGER;
            else if (obj instanceof Long)
                argTypes[ii] = ARG_TYPE_LONG;
            else if (obj instanceof Double)
                argTypes[ii] = ARG_TYPE_DOUBLE;
            else
                throw new GlobalsException("Type " + obj.getClass().getName() +
                                           " cannot be passed as a class method argument");
        }
        // RETURN_OPTION_BYTES selects a byte result for the same call path.
        return callClassMethodImpl(__impl, RETURN_OPTION_BYTES, className, methodName, args, argTypes);
    }

    public void callVoidClassMethod(String className, String methodName, Object ...args) {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.callVoidClassMethod()",
                                       401);
        byte argTypes[] = new byte[args.length];
        for (int ii = 0; ii < args.length; ii ++) {
            Object obj = args[ii];
            if (obj == null)
                argTypes[ii] = 0;
            else if (obj instanceof String)
                argTypes[ii] = ARG_TYPE_STRING;
            else if (obj.getClass().getName().equals("[B"))
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
            else if (obj instanceof ByteArrayRegion)
                argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
            else if (obj instanceof Integer)
                argTypes[ii] = ARG_TYPE_INTEGER;
            else if (obj instanceof Long)
                argTypes[ii] = ARG_TYPE_LONG;
            else if (obj instanceof Double)
                argTypes[ii] = ARG_TYPE_DOUBLE;
            else
                throw new GlobalsException("Type " + obj.getClass().getName() +
                                           " cannot be passed as a class method argument");
        }
        // RETURN_OPTION_VOID makes native return nothing, so the result is discarded.
        callClassMethodImpl(__impl, RETURN_OPTION_VOID, className, methodName, args, argTypes);
    }

    public String getProductVersion() {
        if (!__started)
            throw new GlobalsException("Must connect before calling Connection.getProductVersion()");
        try {
            // Only a GlobalsException from native triggers the file fallback; other runtime
            // exceptions propagate.
            return getProductVersionImpl(__impl);
        }
        catch (GlobalsException ex) {
            // Fall back to reading the version file
            String pathname = System.getenv("GLOBALS_HOME");
            if (pathname == null)
                throw new GlobalsException("Environment variable GLOBALS_HOME is not set");

            // The separator follows the style of GLOBALS_HOME: "C:\g" becomes
            // "C:\g\mgr\version.txt", "/opt/g" becomes "/opt/g/mgr/version.txt".
            if (pathname.indexOf('\\') >= 0)
                pathname += "\\mgr\\version.txt";
            else
                pathname += "/mgr/version.txt";

            // try-with-resources closes the stream on every exit, including the exception paths
            // below.
            try (FileInputStream in = new FileInputStream(pathname)) {
                int c;
                StringBuffer buf = new StringBuffer();
                do {
                    // Each byte becomes one char, so multi-byte text is not decoded, and the whole
                    // file, any trailing newline included, is returned.
                    c = in.read();
                    if (c != -1)
                        buf.append((char) c);
                } while (c != -1);
                return buf.toString();
            }
            catch (FileNotFoundException fnfe) {
                // A missing file and a read failure are both rethrown as GlobalsException, so
                // callers see one exception type.
                throw new GlobalsException("Cannot find product version file " + pathname);
            }
            catch (IOException ie) {
                throw new GlobalsException("Caught java.io.IOException while attempting to read " +
                                           pathname + ": " + ie.getMessage());
            }
        }
    }

    /**
     * Static and takes no handle, so it can be called without any connection object.
     */
    public static native int getCurrentMs();

    protected void checkSessionType() {
        // Delegates to the session object, which throws if it is null.
        __session.checkSessionType();
    }

    public static int getSessionType() {
        // Static, so it asks the Session class rather than this object's session.
        return Session.getSessionType();
    }

    /**
     * Exposes the native handle so other classes can make native calls on this connection.
     */
    public long impl() { return __impl; }

    // Native methods

    protected native long initImpl();
    /**
     * Each native wrapper takes the handle from initImpl as its first argument.
     */
    protected native void connectImpl(long impl, String namespace, String user, String password);
    protected native void closeImpl(long impl);
    protected native void setNamespaceImpl(long impl, String namespace);
    protected native void releaseAllLocksImpl(long impl);
    protected native void startTransactionImpl(long impl);
    protected native void commitImpl(long impl);
    protected native void rollbackImpl(long impl);
    protected native void rollbackImpl(long impl, int levelCount);
    protected native int transactionLevelImpl(long impl);
    /**
     * bytesReturn is false from callFunction and true from callBytesFunction.
     */
    protected native Object callFunctionImpl(long impl, boolean bytesReturn, String functionName,
                                             String routineName, Object args[], byte argTypes[]);
    protected native void callProcedureImpl(long impl, String procedureName,
                                            String routineName, Object args[], byte argTypes[]);
    protected native Object callClassMethodImpl(long impl, int returnOption, String className,
                                                 String methodName, Object args[], byte argTypes[]);
    protected native String getProductVersionImpl(long impl);

}
