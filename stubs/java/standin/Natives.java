package standin;

import com.selberix.globals.ByteArrayRegion;
import com.selberix.globals.GlobalsException;
import com.selberix.globals.impl.ValueListImpl;
import com.selberix.globals.internal.Session;
import com.selberix.xdo.XDOException;
import com.selberix.xdo.XDONullValueException;
import com.selberix.xep.internal.VList;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import standin.Store.Conn;
import standin.Store.Node;

/**
 * Stand-in for the database server's native libraries: stubs/native/standin.c forwards each native
 * method of the client to the static method here named Class_method, with the calling object
 * (or class) first. All state lives in the one Store of this JVM.
 */
public final class Natives {

    static final Store S = Store.store;

    static final String VERSION = "Back end server stand-in 1.0";

    // ------------------------------------------------------------ GlobalsConnectionJNI

    public static long GlobalsConnectionJNI_initImpl(Object self) {
        synchronized (S) { return S.add(new Conn()); }
    }

    public static void GlobalsConnectionJNI_connectImpl(Object self, long impl, String namespace, String user, String password) {
        synchronized (S) {
            Conn conn = S.get(impl);
            // The connections of a non-thread-specific process share its one session.
            if (Session.getSessionType() == Session.SESSION_TYPE_NON_THREAD_SPECIFIC) {
                if (S.process != null && S.process.connected) S.handles.put(impl, conn = S.process);
                S.process = conn;
            }
            conn.namespace = namespace;
            conn.connected = true;
            conn.users.add(impl);
        }
    }

    /** A shared session lasts until the last connection that shares it closes. */
    public static void GlobalsConnectionJNI_closeImpl(Object self, long impl) {
        synchronized (S) {
            Conn conn = S.get(impl);
            conn.users.remove(impl);
            if (conn.users.isEmpty()) S.disconnect(conn);
            S.handles.put(impl, new Conn());
        }
    }

    public static void GlobalsConnectionJNI_setNamespaceImpl(Object self, long impl, String namespace) {
        synchronized (S) { connected(impl).namespace = namespace; }
    }

    public static void GlobalsConnectionJNI_releaseAllLocksImpl(Object self, long impl) {
        synchronized (S) { S.releaseAllLocks(connected(impl)); }
    }

    public static void GlobalsConnectionJNI_startTransactionImpl(Object self, long impl) {
        synchronized (S) { S.startTransaction(connected(impl)); }
    }

    public static void GlobalsConnectionJNI_commitImpl(Object self, long impl) {
        synchronized (S) { S.commit(connected(impl)); }
    }

    public static void GlobalsConnectionJNI_rollbackImpl(Object self, long impl) {
        synchronized (S) { S.rollback(connected(impl), 0); }
    }

    public static void GlobalsConnectionJNI_rollbackImpl(Object self, long impl, int levels) {
        synchronized (S) { S.rollback(connected(impl), levels); }
    }

    public static int GlobalsConnectionJNI_transactionLevelImpl(Object self, long impl) {
        synchronized (S) { return connected(impl).level; }
    }

    public static Object GlobalsConnectionJNI_callFunctionImpl(Object self, long impl, boolean bytes, String function, String routine, Object[] args, byte[] argTypes) {
        return Routines.call(connected(impl), function, routine, regions(args), bytes);
    }

    public static void GlobalsConnectionJNI_callProcedureImpl(Object self, long impl, String procedure, String routine, Object[] args, byte[] argTypes) {
        Routines.call(connected(impl), procedure, routine, regions(args), false);
    }

    /** returnOption 1 gives a string, 2 bytes, 3 nothing. */
    public static Object GlobalsConnectionJNI_callClassMethodImpl(Object self, long impl, int returnOption, String className, String method, Object[] args, byte[] argTypes) {
        Object result = Routines.classMethod(connected(impl), className, method, regions(args));
        if (returnOption == 3) return null;
        return returnOption == 2 ? Store.bytes(result) : result;
    }

    public static String GlobalsConnectionJNI_getProductVersionImpl(Object self, long impl) {
        connected(impl);
        return VERSION;
    }

    public static void GlobalsConnectionJNIInternal_callCOSProcedureImpl(Object self, long impl, String procedure, String routine, String[] args) {
        Routines.call(connected(impl), procedure, routine, args == null ? new Object[0] : args, false);
    }

    public static String GlobalsConnectionJNIInternal_callCOSFunctionImpl(Object self, long impl, String function, String routine, String[] args) {
        return Store.text(Routines.call(connected(impl), function, routine, args == null ? new Object[0] : args, false));
    }

    static Conn connected(long impl) {
        synchronized (S) {
            Conn conn = S.get(impl);
            if (conn == null || !conn.connected)
                throw new GlobalsException("Not connected", 401);
            return conn;
        }
    }

    private static Object[] regions(Object[] args) {
        Object[] plain = args.clone();
        for (int i = 0; i < plain.length; i++) {
            if (plain[i] instanceof ByteArrayRegion) {
                ByteArrayRegion region = (ByteArrayRegion) plain[i];
                plain[i] = java.util.Arrays.copyOfRange(region.getArray(), region.getOffset(), region.getOffset() + region.getLength());
            }
        }
        return plain;
    }

    // ------------------------------------------------------------ NodeReferenceJNI

    public static void NodeReferenceJNI_initImpl(Object self) {
        NodeReferenceJNI_initImpl(self, 0L, "");
    }

    public static void NodeReferenceJNI_initImpl(Object self, String name) {
        NodeReferenceJNI_initImpl(self, 0L, name);
    }

    public static void NodeReferenceJNI_initImpl(Object self, long conn) {
        NodeReferenceJNI_initImpl(self, conn, "");
    }

    /** Sets the caller's __impl to the new node's handle. */
    public static void NodeReferenceJNI_initImpl(Object self, long conn, String name) {
        Node node = new Node();
        node.conn = conn;
        node.name = Store.globalName(name);
        synchronized (S) { setField(self, "__impl", S.add(node)); }
    }

    public static void NodeReferenceJNI_setNameImpl(Object self, long impl, String name) {
        node(impl).name = Store.globalName(name);
    }

    public static String NodeReferenceJNI_getNameImpl(Object self, long impl) {
        return node(impl).name;
    }

    public static void NodeReferenceJNI_closeImpl(Object self, long impl) {
        synchronized (S) { S.handles.remove(impl); }
    }

    public static Object NodeReferenceJNI_getObjectImpl(Object self, long impl) {
        synchronized (S) { return S.get(node(impl)); }
    }

    public static String NodeReferenceJNI_getStringImpl(Object self, long impl) {
        return Store.text(NodeReferenceJNI_getObjectImpl(self, impl));
    }

    public static byte[] NodeReferenceJNI_getBytesImpl(Object self, long impl) {
        return Store.bytes(NodeReferenceJNI_getObjectImpl(self, impl));
    }

    public static int NodeReferenceJNI_getIntImpl(Object self, long impl) {
        return Store.number(NodeReferenceJNI_getObjectImpl(self, impl)).intValue();
    }

    public static long NodeReferenceJNI_getLongImpl(Object self, long impl) {
        return Store.number(NodeReferenceJNI_getObjectImpl(self, impl)).longValue();
    }

    public static double NodeReferenceJNI_getDoubleImpl(Object self, long impl) {
        return Store.number(NodeReferenceJNI_getObjectImpl(self, impl)).doubleValue();
    }

    public static long NodeReferenceJNI_getListImpl(Object self, long impl) {
        byte[] bytes = NodeReferenceJNI_getBytesImpl(self, impl);
        if (bytes == null) return 0;
        synchronized (S) { return S.add(list(bytes)); }
    }

    public static boolean NodeReferenceJNI_getListImpl(Object self, long impl, long reuse) {
        byte[] bytes = NodeReferenceJNI_getBytesImpl(self, impl);
        if (bytes == null) return false;
        list(reuse).setAuxList(bytes);
        return true;
    }

    public static boolean NodeReferenceJNI_getListImpl(Object self, long impl, ValueListImpl reuse) {
        return NodeReferenceJNI_getListImpl(self, impl, listHandle(reuse));
    }

    public static void NodeReferenceJNI_setStringImpl(Object self, long impl, String value) {
        set(impl, value);
    }

    public static void NodeReferenceJNI_setIntImpl(Object self, long impl, int value) {
        set(impl, value);
    }

    public static void NodeReferenceJNI_setLongImpl(Object self, long impl, long value) {
        set(impl, value);
    }

    public static void NodeReferenceJNI_setDoubleImpl(Object self, long impl, double value) {
        set(impl, value);
    }

    public static void NodeReferenceJNI_setBytesImpl(Object self, long impl, byte[] value) {
        set(impl, value.clone());
    }

    public static void NodeReferenceJNI_setListImpl(Object self, long impl, long list) {
        set(impl, list(list).copyData());
    }

    public static void NodeReferenceJNI_setListImpl(Object self, long impl, ValueListImpl list) {
        NodeReferenceJNI_setListImpl(self, impl, listHandle(list));
    }

    static void set(long impl, Object value) {
        synchronized (S) { S.set(node(impl), value); }
    }

    public static void NodeReferenceJNI_appendSubscriptImpl(Object self, long impl, int value) {
        node(impl).subs.add(Store.subscript(value));
    }

    public static void NodeReferenceJNI_appendSubscriptImpl(Object self, long impl, long value) {
        node(impl).subs.add(Store.subscript(value));
    }

    public static void NodeReferenceJNI_appendSubscriptImpl(Object self, long impl, double value) {
        node(impl).subs.add(Store.subscript(value));
    }

    public static void NodeReferenceJNI_appendSubscriptImpl(Object self, long impl, String value) {
        node(impl).subs.add(Store.subscript(value));
    }

    public static void NodeReferenceJNI_setSubscriptImpl(Object self, long impl, int number, int value) {
        setSubscript(impl, number, value);
    }

    public static void NodeReferenceJNI_setSubscriptImpl(Object self, long impl, int number, long value) {
        setSubscript(impl, number, value);
    }

    public static void NodeReferenceJNI_setSubscriptImpl(Object self, long impl, int number, double value) {
        setSubscript(impl, number, value);
    }

    public static void NodeReferenceJNI_setSubscriptImpl(Object self, long impl, int number, String value) {
        setSubscript(impl, number, value);
    }

    /** Subscripts are numbered from 1; the one after the last appends. */
    static void setSubscript(long impl, int number, Object value) {
        List<Object> subs = node(impl).subs;
        if (number < 1 || number > subs.size() + 1)
            throw new GlobalsException("Subscript number out of range");
        if (number == subs.size() + 1) subs.add(Store.subscript(value));
        else subs.set(number - 1, Store.subscript(value));
    }

    public static void NodeReferenceJNI_setSubscriptCountImpl(Object self, long impl, int count) {
        List<Object> subs = node(impl).subs;
        while (subs.size() > count) subs.remove(subs.size() - 1);
    }

    public static Object NodeReferenceJNI_getObjectSubscriptImpl(Object self, long impl, int number) {
        List<Object> subs = node(impl).subs;
        if (number < 1 || number > subs.size())
            throw new GlobalsException("Subscript number out of range");
        return subs.get(number - 1);
    }

    public static String NodeReferenceJNI_getStringSubscriptImpl(Object self, long impl, int number) {
        return Store.text(NodeReferenceJNI_getObjectSubscriptImpl(self, impl, number));
    }

    public static int NodeReferenceJNI_getIntSubscriptImpl(Object self, long impl, int number) {
        return Store.number(NodeReferenceJNI_getObjectSubscriptImpl(self, impl, number)).intValue();
    }

    public static long NodeReferenceJNI_getLongSubscriptImpl(Object self, long impl, int number) {
        return Store.number(NodeReferenceJNI_getObjectSubscriptImpl(self, impl, number)).longValue();
    }

    public static double NodeReferenceJNI_getDoubleSubscriptImpl(Object self, long impl, int number) {
        return Store.number(NodeReferenceJNI_getObjectSubscriptImpl(self, impl, number)).doubleValue();
    }

    public static void NodeReferenceJNI_killImpl(Object self, long impl) {
        synchronized (S) { S.kill(node(impl), true); }
    }

    public static void NodeReferenceJNI_killNodeImpl(Object self, long impl) {
        synchronized (S) { S.kill(node(impl), false); }
    }

    /** Adds to the node, undefined counting as 0, and returns the sum. */
    public static long NodeReferenceJNI_incrementImpl(Object self, long impl, int number) {
        synchronized (S) {
            Node node = node(impl);
            Object value = S.get(node);
            long sum = (value == null ? 0 : Store.number(value).longValue()) + number;
            S.set(node, sum);
            return sum;
        }
    }

    public static String NodeReferenceJNI_nextSubscriptImpl(Object self, long impl) {
        synchronized (S) { return S.walk(node(impl), true); }
    }

    public static String NodeReferenceJNI_previousSubscriptImpl(Object self, long impl) {
        synchronized (S) { return S.walk(node(impl), false); }
    }

    public static int NodeReferenceJNI_dataImpl(Object self, long impl) {
        synchronized (S) { return S.dataValue(node(impl)); }
    }

    public static void NodeReferenceJNI_acquireLockImpl(Object self, long impl, int options, int timeout) throws InterruptedException {
        synchronized (S) { S.acquireLock(node(impl), options, timeout); }
    }

    public static void NodeReferenceJNI_releaseLockImpl(Object self, long impl, int options) {
        synchronized (S) { S.releaseLock(node(impl), options); }
    }

    public static void NodeReferenceJNI_initWrapperClasses(Object cls) {
    }

    static Node node(long impl) {
        synchronized (S) {
            Object node = S.get(impl);
            if (!(node instanceof Node))
                throw new GlobalsException("Invalid NodeReference handle: " + impl);
            return (Node) node;
        }
    }

    // ------------------------------------------------------------ NodeReferenceJNIInternal

    /** Stores the bytes under the next ID of the counter in the node, and returns that ID. */
    public static long NodeReferenceJNIInternal_setNextSubNodeImpl(Object self, long impl, byte[] bytes, int offset, int length) {
        synchronized (S) {
            Node node = node(impl);
            return Xep.nextId(S.conn(node), S.data(node), node.subs, java.util.Arrays.copyOfRange(bytes, offset, offset + length));
        }
    }

    public static void NodeReferenceJNIInternal_setBytesFromRegionImpl(Object self, long impl, byte[] bytes, int offset, int length) {
        set(impl, java.util.Arrays.copyOfRange(bytes, offset, offset + length));
    }

    /** The type of the class's fields; the stand-in reads columns from the class definition instead. */
    public static void NodeReferenceJNIInternal_setTypeInfoImpl(Object self, long impl, Object typeInfo) {
        node(impl);
    }

    /** A query on the node's connection: the IDs it found, and how far they have been read. */
    static final class Query {
        Conn conn;
        List<String> ids = new ArrayList<>();
        int read;
        long current;
    }

    public static long NodeReferenceJNIInternal_createQueryImpl(Object self, long impl) {
        synchronized (S) {
            Query query = new Query();
            query.conn = S.conn(node(impl));
            return S.add(query);
        }
    }

    // ------------------------------------------------------------ QueryJNI

    /** Runs the query at once: the client calls executeImpl only for a DELETE. */
    public static void QueryJNI_prepareImpl(Object self, long impl, String sql) {
        synchronized (S) {
            Query query = query(impl);
            query.ids = Sql.query(query.conn, sql, new ArrayList<>());
            query.read = 0;
            query.current = 0;
        }
    }

    public static void QueryJNI_executeImpl(Object self, long impl) {
        query(impl);
    }

    public static boolean QueryJNI_isDeleteImpl(Object self, long impl) {
        query(impl);
        return false;
    }

    /** The next ID, 0 at the end. */
    public static long QueryJNI_nextIdImpl(Object self, long impl) {
        Query query = query(impl);
        query.current = query.read < query.ids.size() ? Long.parseLong(query.ids.get(query.read++)) : 0;
        return query.current;
    }

    public static long QueryJNI_currentIdImpl(Object self, long impl) {
        return query(impl).current;
    }

    /** The stand-in keeps no indices, so no query uses one. */
    public static String QueryJNI_getIndexNameUsedImpl(Object self, long impl) {
        query(impl);
        return "";
    }

    public static void QueryJNI_closeImpl(Object self, long impl) {
        synchronized (S) { S.handles.remove(impl); }
    }

    static Query query(long impl) {
        synchronized (S) {
            Object query = S.get(impl);
            if (!(query instanceof Query))
                throw new GlobalsException("Invalid query handle: " + impl);
            return (Query) query;
        }
    }

    // ------------------------------------------------------------ PrivateNodeReferenceJNI

    /** Makes the node's global private to its connection, as a temporary global is. */
    public static void PrivateNodeReferenceJNI_initImpl(Object self, long impl) {
        node(impl).priv = true;
    }

    /** Writes one node ("^NAME") per global of the namespace that holds data. */
    public static void PrivateNodeReferenceJNI_mergeGlobalsDirectoryImpl(Object self, long impl, String namespace) {
        synchronized (S) {
            Node node = node(impl);
            for (java.util.Map.Entry<String, java.util.TreeMap<List<Object>, Object>> global : S.namespace(namespace).entrySet()) {
                if (global.getValue().isEmpty()) continue;
                node.subs.add("^" + global.getKey());
                S.set(node, "");
                node.subs.remove(node.subs.size() - 1);
            }
        }
    }

    // ------------------------------------------------------------ ValueListJNI

    public static long ValueListJNI_initImpl(Object self) {
        synchronized (S) { return S.add(list(new byte[0])); }
    }

    public static long ValueListJNI_initImpl(Object self, int bufferSize) {
        return ValueListJNI_initImpl(self);
    }

    public static long ValueListJNI_initImpl(Object self, long conn) {
        return ValueListJNI_initImpl(self);
    }

    public static long ValueListJNI_initImpl(Object self, long conn, int bufferSize) {
        return ValueListJNI_initImpl(self);
    }

    public static void ValueListJNI_appendImpl(Object self, long impl, String value) {
        list(impl).append(value);
    }

    public static void ValueListJNI_appendImpl(Object self, long impl, int value) {
        list(impl).append(value);
    }

    public static void ValueListJNI_appendImpl(Object self, long impl, long value) {
        list(impl).append(value);
    }

    public static void ValueListJNI_appendImpl(Object self, long impl, double value) {
        list(impl).append(value);
    }

    public static void ValueListJNI_appendImpl(Object self, long impl, byte[] value) {
        list(impl).append(value);
    }

    public static void ValueListJNI_appendListImpl(Object self, long impl, long value) {
        list(impl).append(list(value).copyData());
    }

    public static void ValueListJNI_appendListImpl(Object self, long impl, ValueListImpl value) {
        ValueListJNI_appendListImpl(self, impl, listHandle(value));
    }

    public static void ValueListJNI_appendNullImpl(Object self, long impl) {
        list(impl).appendNull();
    }

    public static String ValueListJNI_getNextStringImpl(Object self, long impl) {
        return Store.text(next(impl, false));
    }

    public static int ValueListJNI_getNextIntImpl(Object self, long impl) {
        return Store.number(next(impl, false)).intValue();
    }

    public static long ValueListJNI_getNextLongImpl(Object self, long impl) {
        return Store.number(next(impl, false)).longValue();
    }

    public static double ValueListJNI_getNextDoubleImpl(Object self, long impl) {
        return Store.number(next(impl, false)).doubleValue();
    }

    public static byte[] ValueListJNI_getNextBytesImpl(Object self, long impl) {
        return (byte[]) next(impl, true);
    }

    public static long ValueListJNI_getNextListImpl(Object self, long impl) {
        byte[] bytes = (byte[]) next(impl, true);
        if (bytes == null) return 0;
        synchronized (S) { return S.add(list(bytes)); }
    }

    public static boolean ValueListJNI_getNextListImpl(Object self, long impl, long result) {
        byte[] bytes = (byte[]) next(impl, true);
        if (bytes == null) return false;
        list(result).setAuxList(bytes);
        return true;
    }

    public static boolean ValueListJNI_getNextListImpl(Object self, long impl, ValueListImpl result) {
        return ValueListJNI_getNextListImpl(self, impl, listHandle(result));
    }

    public static Object ValueListJNI_getNextObjectImpl(Object self, long impl, boolean returnBytes) {
        return next(impl, returnBytes);
    }

    public static Object[] ValueListJNI_getAllImpl(Object self, long impl, boolean returnBytes) {
        VList list = list(impl);
        list.setAuxList(list.copyData());
        List<Object> all = new ArrayList<>();
        while (!list.atEnd()) all.add(next(impl, returnBytes));
        return all.toArray();
    }

    public static void ValueListJNI_skipNextImpl(Object self, long impl, int count) {
        for (int i = 0; i < count && !list(impl).atEnd(); i++) next(impl, true);
    }

    public static void ValueListJNI_resetToFirstImpl(Object self, long impl) {
        VList list = list(impl);
        list.setAuxList(list.copyData());
    }

    public static int ValueListJNI_lengthImpl(Object self, long impl) {
        return list(list(impl).copyData()).count();
    }

    public static void ValueListJNI_clearImpl(Object self, long impl) {
        list(impl).setAuxList(new byte[0]);
    }

    public static void ValueListJNI_closeImpl(Object self, long impl) {
        synchronized (S) { S.handles.remove(impl); }
    }

    /** The next element: null, a number (Integer where it fits), a string, or its bytes. */
    static Object next(long impl, boolean returnBytes) {
        VList list = list(impl);
        if (list.atEnd()) throw new GlobalsException("End of ValueList reached");
        if (returnBytes) return list.getBytes();
        Object value = list.getObject();
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) return ((Long) value).intValue();
        return value;
    }

    static VList list(byte[] bytes) {
        VList list = new VList(true, "UTF8");
        list.setAuxList(bytes);
        return list;
    }

    static VList list(long impl) {
        synchronized (S) {
            Object list = S.get(impl);
            if (!(list instanceof VList))
                throw new GlobalsException("Invalid ValueList handle: " + impl);
            return (VList) list;
        }
    }

    /** The handle of the ValueListJNI inside a globals.impl.ValueListImpl. */
    static long listHandle(Object valueListImpl) {
        return (Long) getField(getField(valueListImpl, "__impl"), "__impl");
    }

    // ------------------------------------------------------------ LCBJNISocket and its streams

    public static long LCBJNISocket_connect(Object self, String namespace, String user, String password, String exeName) {
        synchronized (S) { return S.add(new Server.Pipe()); }
    }

    public static void LCBJNISocket_disconnect(Object self, long impl) {
        synchronized (S) {
            Server.Pipe pipe = S.get(impl);
            pipe.server.close();
            S.handles.remove(impl);
        }
    }

    public static void LCBJNIOutputStream_writeImpl(Object self, long impl, byte[] buffer, int offset, int length) {
        Server.Pipe pipe;
        synchronized (S) { pipe = S.get(impl); }
        pipe.write(buffer, offset, length);
    }

    public static int LCBJNIInputStream_readImpl(Object self, long impl, byte[] buffer, int offset, int length) {
        Server.Pipe pipe;
        synchronized (S) { pipe = S.get(impl); }
        return pipe.read(buffer, offset, length);
    }

    // ------------------------------------------------------------ LCBJNIDatabaseConnection

    public static long LCBJNIDatabaseConnection_connectImpl(Object self, String namespace, String user, String password) {
        Xdo.Connection connection = new Xdo.Connection();
        connection.conn.namespace = namespace;
        connection.conn.connected = true;
        synchronized (S) { return S.add(connection); }
    }

    public static void LCBJNIDatabaseConnection_disconnectImpl(Object self, long impl) throws XDOException {
        synchronized (S) {
            S.disconnect(xdo(impl).conn);
            S.handles.remove(impl);
        }
    }

    public static long LCBJNIDatabaseConnection_createNewImpl(Object self, long impl, String className) throws XDOException {
        synchronized (S) { return S.add(Xdo.create(xdo(impl), className)); }
    }

    public static long LCBJNIDatabaseConnection_openIdImpl(Object self, long impl, String className, String id) throws XDOException {
        synchronized (S) { return S.add(Xdo.open(xdo(impl), className, id)); }
    }

    public static long LCBJNIDatabaseConnection_openIdImpl(Object self, long impl, String className, String id, int concurrency, int timeout) throws XDOException {
        return LCBJNIDatabaseConnection_openIdImpl(self, impl, className, id);
    }

    /** The stand-in keeps no indices: there is nothing to build once the class is known. */
    public static void LCBJNIDatabaseConnection_buildIndicesImpl(Object self, long impl, String className) throws XDOException {
        synchronized (S) { Xdo.classDef(xdo(impl), className); }
    }

    public static void LCBJNIDatabaseConnection_startTransactionImpl(Object self, long impl) throws XDOException {
        synchronized (S) { S.startTransaction(xdo(impl).conn); }
    }

    public static void LCBJNIDatabaseConnection_commitImpl(Object self, long impl) throws XDOException {
        synchronized (S) { S.commit(xdo(impl).conn); }
    }

    public static void LCBJNIDatabaseConnection_rollbackImpl(Object self, long impl) throws XDOException {
        synchronized (S) { S.rollback(xdo(impl).conn, 0); }
    }

    public static int LCBJNIDatabaseConnection_transactionLevelImpl(Object self, long impl) throws XDOException {
        return xdo(impl).conn.level;
    }

    public static void LCBJNIDatabaseConnection_setDefaultConcurrencyLevelImpl(Object self, long impl, int level) throws XDOException {
        xdo(impl).concurrency = level;
    }

    public static int LCBJNIDatabaseConnection_getDefaultConcurrencyLevelImpl(Object self, long impl) throws XDOException {
        return xdo(impl).concurrency;
    }

    static Xdo.Connection xdo(long impl) throws XDOException {
        synchronized (S) {
            Object connection = S.get(impl);
            if (!(connection instanceof Xdo.Connection))
                throw new XDOException("Not connected");
            return (Xdo.Connection) connection;
        }
    }

    // ------------------------------------------------------------ LCBJNIDynamicObject

    static Xdo.DynamicObject object(long impl) throws XDOException {
        synchronized (S) {
            Object object = S.get(impl);
            if (!(object instanceof Xdo.DynamicObject))
                throw new XDOException("Invalid dynamic object handle: " + impl);
            return (Xdo.DynamicObject) object;
        }
    }

    static int number(long impl, String name) throws XDOException {
        return Xdo.number(object(impl), name);
    }

    public static void LCBJNIDynamicObject_deleteImpl(Object self, long impl) throws XDOException {
        synchronized (S) {
            Xdo.DynamicObject object = object(impl);
            if (object.id == null) throw new XDOException("Object has no ID: nothing to delete");
            S.killTree(object.connection.conn, Xep.extent(object.connection.conn, object.def), Xep.id(object.id));
            object.isNull = true;
        }
    }

    public static void LCBJNIDynamicObject_deleteImpl(Object self, long impl, boolean deferIndices, int timeout) throws XDOException {
        LCBJNIDynamicObject_deleteImpl(self, impl);
    }

    public static void LCBJNIDynamicObject_saveImpl(Object self, long impl) throws XDOException {
        synchronized (S) {
            Xdo.DynamicObject object = object(impl);
            Xdo.write(object, object.id == null);
        }
    }

    public static void LCBJNIDynamicObject_saveImpl(Object self, long impl, boolean deferIndices, int timeout) throws XDOException {
        LCBJNIDynamicObject_saveImpl(self, impl);
    }

    public static void LCBJNIDynamicObject_insertImpl(Object self, long impl) throws XDOException {
        synchronized (S) { Xdo.write(object(impl), true); }
    }

    public static void LCBJNIDynamicObject_insertImpl(Object self, long impl, boolean deferIndices, int timeout) throws XDOException {
        LCBJNIDynamicObject_insertImpl(self, impl);
    }

    public static void LCBJNIDynamicObject_updateImpl(Object self, long impl) throws XDOException {
        synchronized (S) { Xdo.write(object(impl), false); }
    }

    public static void LCBJNIDynamicObject_updateImpl(Object self, long impl, boolean deferIndices, int timeout) throws XDOException {
        LCBJNIDynamicObject_updateImpl(self, impl);
    }

    public static String LCBJNIDynamicObject_getIdImpl(Object self, long impl) throws XDOException {
        return object(impl).id;
    }

    public static boolean LCBJNIDynamicObject_isNullImpl(Object self, long impl) throws XDOException {
        return object(impl).isNull;
    }

    public static int LCBJNIDynamicObject_getPropertyNumberImpl(Object self, long impl, String name) throws XDOException {
        return number(impl, name);
    }

    public static int LCBJNIDynamicObject_getIntImpl(Object self, long impl, int number) throws XDOException, XDONullValueException {
        return Xdo.primitive(object(impl), number).intValue();
    }

    public static long LCBJNIDynamicObject_getLongImpl(Object self, long impl, int number) throws XDOException, XDONullValueException {
        return Xdo.primitive(object(impl), number).longValue();
    }

    public static double LCBJNIDynamicObject_getDoubleImpl(Object self, long impl, int number) throws XDOException, XDONullValueException {
        return Xdo.primitive(object(impl), number).doubleValue();
    }

    public static int LCBJNIDynamicObject_getBigDecimalImpl(Object self, long impl, int number) throws XDOException {
        return Xdo.fillDecimal(self, Xdo.get(object(impl), number));
    }

    public static String LCBJNIDynamicObject_getStringImpl(Object self, long impl, int number) throws XDOException {
        return Store.text(Xdo.get(object(impl), number));
    }

    public static int LCBJNIDynamicObject_getDateImpl(Object self, long impl, int number) throws XDOException {
        return Xdo.fill(self, Xdo.get(object(impl), number), true, false);
    }

    public static int LCBJNIDynamicObject_getTimeImpl(Object self, long impl, int number) throws XDOException {
        return Xdo.fill(self, Xdo.get(object(impl), number), false, true);
    }

    public static int LCBJNIDynamicObject_getTimestampImpl(Object self, long impl, int number) throws XDOException {
        return Xdo.fill(self, Xdo.get(object(impl), number), true, true);
    }

    public static int LCBJNIDynamicObject_getIntImpl(Object self, long impl, String name) throws XDOException, XDONullValueException {
        return LCBJNIDynamicObject_getIntImpl(self, impl, number(impl, name));
    }

    public static long LCBJNIDynamicObject_getLongImpl(Object self, long impl, String name) throws XDOException, XDONullValueException {
        return LCBJNIDynamicObject_getLongImpl(self, impl, number(impl, name));
    }

    public static double LCBJNIDynamicObject_getDoubleImpl(Object self, long impl, String name) throws XDOException, XDONullValueException {
        return LCBJNIDynamicObject_getDoubleImpl(self, impl, number(impl, name));
    }

    public static int LCBJNIDynamicObject_getBigDecimalImpl(Object self, long impl, String name) throws XDOException {
        return LCBJNIDynamicObject_getBigDecimalImpl(self, impl, number(impl, name));
    }

    public static String LCBJNIDynamicObject_getStringImpl(Object self, long impl, String name) throws XDOException {
        return LCBJNIDynamicObject_getStringImpl(self, impl, number(impl, name));
    }

    public static int LCBJNIDynamicObject_getDateImpl(Object self, long impl, String name) throws XDOException {
        return LCBJNIDynamicObject_getDateImpl(self, impl, number(impl, name));
    }

    public static int LCBJNIDynamicObject_getTimeImpl(Object self, long impl, String name) throws XDOException {
        return LCBJNIDynamicObject_getTimeImpl(self, impl, number(impl, name));
    }

    public static int LCBJNIDynamicObject_getTimestampImpl(Object self, long impl, String name) throws XDOException {
        return LCBJNIDynamicObject_getTimestampImpl(self, impl, number(impl, name));
    }

    public static void LCBJNIDynamicObject_setImpl(Object self, long impl, int number, int value) throws XDOException {
        Xdo.set(object(impl), number, (long) value);
    }

    public static void LCBJNIDynamicObject_setImpl(Object self, long impl, int number, long value) throws XDOException {
        Xdo.set(object(impl), number, value);
    }

    public static void LCBJNIDynamicObject_setImpl(Object self, long impl, int number, double value) throws XDOException {
        Xdo.set(object(impl), number, value);
    }

    /** A decimal as its unscaled value and exponent, the exponent being minus the scale. */
    public static void LCBJNIDynamicObject_setImpl(Object self, long impl, int number, long unscaled, int exponent) throws XDOException {
        Xdo.set(object(impl), number, BigDecimal.valueOf(unscaled, -exponent).toString());
    }

    public static void LCBJNIDynamicObject_setImpl(Object self, long impl, int number, String value) throws XDOException {
        Xdo.set(object(impl), number, value);
    }

    public static void LCBJNIDynamicObject_setIntNullImpl(Object self, long impl, int number) throws XDOException {
        Xdo.set(object(impl), number, null);
    }

    public static void LCBJNIDynamicObject_setDoubleNullImpl(Object self, long impl, int number) throws XDOException {
        Xdo.set(object(impl), number, null);
    }

    public static void LCBJNIDynamicObject_setDecimalNullImpl(Object self, long impl, int number) throws XDOException {
        Xdo.set(object(impl), number, null);
    }

    /** Day 0 is a null date. */
    public static void LCBJNIDynamicObject_setDateImpl(Object self, long impl, int number, int year, int month, int day) throws XDOException {
        Xdo.set(object(impl), number, day == 0 ? null : Xdo.date(year, month, day));
    }

    /** Hour -1 is a null time. */
    public static void LCBJNIDynamicObject_setTimeImpl(Object self, long impl, int number, int hour, int minute, int second) throws XDOException {
        Xdo.set(object(impl), number, hour == -1 ? null : Xdo.time(hour, minute, second));
    }

    /** Day 0 is a null timestamp. */
    public static void LCBJNIDynamicObject_setTimestampImpl(Object self, long impl, int number, int year, int month, int day, int hour, int minute, int second, int nanos) throws XDOException {
        Xdo.set(object(impl), number, day == 0 ? null : Xdo.timestamp(year, month, day, hour, minute, second, nanos));
    }

    public static void LCBJNIDynamicObject_setImpl(Object self, long impl, String name, int value) throws XDOException {
        LCBJNIDynamicObject_setImpl(self, impl, number(impl, name), value);
    }

    public static void LCBJNIDynamicObject_setImpl(Object self, long impl, String name, long value) throws XDOException {
        LCBJNIDynamicObject_setImpl(self, impl, number(impl, name), value);
    }

    public static void LCBJNIDynamicObject_setImpl(Object self, long impl, String name, double value) throws XDOException {
        LCBJNIDynamicObject_setImpl(self, impl, number(impl, name), value);
    }

    public static void LCBJNIDynamicObject_setImpl(Object self, long impl, String name, long unscaled, int exponent) throws XDOException {
        LCBJNIDynamicObject_setImpl(self, impl, number(impl, name), unscaled, exponent);
    }

    public static void LCBJNIDynamicObject_setImpl(Object self, long impl, String name, String value) throws XDOException {
        LCBJNIDynamicObject_setImpl(self, impl, number(impl, name), value);
    }

    public static void LCBJNIDynamicObject_setIntNullImpl(Object self, long impl, String name) throws XDOException {
        LCBJNIDynamicObject_setIntNullImpl(self, impl, number(impl, name));
    }

    public static void LCBJNIDynamicObject_setDoubleNullImpl(Object self, long impl, String name) throws XDOException {
        LCBJNIDynamicObject_setDoubleNullImpl(self, impl, number(impl, name));
    }

    public static void LCBJNIDynamicObject_setDecimalNullImpl(Object self, long impl, String name) throws XDOException {
        LCBJNIDynamicObject_setDecimalNullImpl(self, impl, number(impl, name));
    }

    public static void LCBJNIDynamicObject_setDateImpl(Object self, long impl, String name, int year, int month, int day) throws XDOException {
        LCBJNIDynamicObject_setDateImpl(self, impl, number(impl, name), year, month, day);
    }

    public static void LCBJNIDynamicObject_setTimeImpl(Object self, long impl, String name, int hour, int minute, int second) throws XDOException {
        LCBJNIDynamicObject_setTimeImpl(self, impl, number(impl, name), hour, minute, second);
    }

    public static void LCBJNIDynamicObject_setTimestampImpl(Object self, long impl, String name, int year, int month, int day, int hour, int minute, int second, int nanos) throws XDOException {
        LCBJNIDynamicObject_setTimestampImpl(self, impl, number(impl, name), year, month, day, hour, minute, second, nanos);
    }

    public static void LCBJNIDynamicObject_cleanupImpl(Object self, long impl) {
        synchronized (S) { S.handles.remove(impl); }
    }

    // ------------------------------------------------------------ reflection

    static Object getField(Object target, String name) {
        try {
            Field field = findField(target.getClass(), name);
            return field.get(target);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void setField(Object target, String name, Object value) {
        try {
            findField(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
