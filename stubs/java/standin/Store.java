/*
 * Keeps globals, transactions and locks in memory in one shared instance for the whole JVM, so,
 * unlike a database server's storage, nothing outlives the process. Each namespace maps global
 * names to sorted maps keyed by subscript lists, ordered with numbers before strings. Every
 * connection carries its own transaction journal and holds locks on nodes. Callers must
 * synchronize on the instance, because lock waits and wake-ups use its monitor.
 */
package standin;

import com.selberix.globals.GlobalsException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the database server's storage: globals per namespace, subscripts in collation
 * order, locks and transactions per connection. One store per JVM; callers synchronize on it.
 */
final class Store {

    /** Below and above every subscript, to bound walks. */
    static final Object LOW = new Object(), HIGH = new Object();

    static final Store store = new Store();

    /** Numbers first, in numeric order, then strings in character order. */
    static final Comparator<Object> SUBSCRIPT = (a, b) -> {
        if (a == b) return 0;
        if (a == LOW || b == HIGH) return -1;
        if (a == HIGH || b == LOW) return 1;
        boolean an = a instanceof Number, bn = b instanceof Number;
        if (an && bn) return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        if (an != bn) return an ? -1 : 1;
        return ((String) a).compareTo((String) b);
    };

    static final Comparator<List<Object>> KEY = (a, b) -> {
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            int c = SUBSCRIPT.compare(a.get(i), b.get(i));
            if (c != 0) return c;
        }
        return a.size() - b.size();
    };

    /** A connection's session: its namespace, its transaction journal and the locks it holds. */
    static final class Conn {
        String namespace = "User";
        boolean connected;
        int level;
        final ArrayList<Object[]> journal = new ArrayList<>();
        final ArrayDeque<Integer> marks = new ArrayDeque<>();
        /** The handles of the connections that have this session open. */
        final Set<Long> users = new HashSet<>();
    }

    /** A node reference: the global, whether it is private to its connection, and its subscripts. */
    static final class Node {
        long conn;
        String name = "";
        boolean priv;
        final ArrayList<Object> subs = new ArrayList<>();
    }

    /** A lock on one node: the exclusive holder with its count, and the shared holders with theirs. */
    static final class Lock {
        Conn exclusive;
        int exclusiveCount;
        final Map<Conn, Integer> shared = new HashMap<>();
    }

    final Map<String, TreeMap<String, TreeMap<List<Object>, Object>>> namespaces = new HashMap<>();
    final Map<List<Object>, Lock> locks = new HashMap<>();
    final Map<Long, Object> handles = new HashMap<>();
    long nextHandle = 1;
    /** The connection that references built without a connection handle use. */
    Conn process;

    long add(Object handle) {
        handles.put(nextHandle, handle);
        return nextHandle++;
    }

    @SuppressWarnings("unchecked")
    <T> T get(long handle) {
        return (T) handles.get(handle);
    }

    Conn conn(Node node) {
        Conn conn = node.conn == 0 ? process : (Conn) handles.get(node.conn);
        if (conn == null || !conn.connected)
            throw new GlobalsException("Must connect before using a NodeReference", 401);
        return conn;
    }

    TreeMap<String, TreeMap<List<Object>, Object>> namespace(String name) {
        return namespaces.computeIfAbsent(name, k -> new TreeMap<>());
    }

    TreeMap<List<Object>, Object> global(String namespace, String name) {
        return namespace(namespace).computeIfAbsent(name, k -> new TreeMap<>(KEY));
    }

    TreeMap<List<Object>, Object> data(Node node) {
        Conn conn = conn(node);
        if (node.name.isEmpty())
            throw new GlobalsException("NodeReference has no global name", 403);
        return global(node.priv ? "||" + System.identityHashCode(conn) : conn.namespace, node.name);
    }

    static String globalName(String name) {
        return name.startsWith("^") ? name.substring(1) : name;
    }

    // ------------------------------------------------------------ values and subscripts

    /** A subscript as stored: a number for numbers and canonical number strings, else a string. */
    static Object subscript(Object value) {
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        if (value instanceof Double) {
            double d = (Double) value;
            return (d == Math.rint(d) && Math.abs(d) < 1e18) ? (Object) (long) d : value;
        }
        String s = (String) value;
        if (s.matches("-?(0|[1-9][0-9]{0,17})") && !s.equals("-0")) return Long.parseLong(s);
        if (s.matches("-?(0|[1-9][0-9]*)?\\.[0-9]*[1-9]")) return Double.parseDouble(s);
        return s;
    }

    static String text(Object value) {
        if (value == null) return null;
        if (value instanceof byte[]) return new String((byte[]) value, StandardCharsets.UTF_8);
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && Math.abs(d) < 1e18) return Long.toString((long) d);
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    /** The number a value reads as: its leading numeric part, or 0. */
    static Number number(Object value) {
        if (value == null) throw new GlobalsException("<UNDEFINED>");
        if (value instanceof Number) return (Number) value;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?").matcher(text(value));
        if (!m.find()) return 0L;
        BigDecimal d = new BigDecimal(m.group().replace("+", ""));
        return d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0 ? (Number) d.longValue() : (Number) d.doubleValue();
    }

    static byte[] bytes(Object value) {
        if (value == null || value instanceof byte[]) return (byte[]) value;
        return text(value).getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------ nodes

    Object get(Node node) {
        return data(node).get(node.subs);
    }

    void set(Node node, Object value) {
        // "" starts and ends a subscript walk, so the server refuses it as a subscript of a write.
        if (node.subs.contains(""))
            throw new GlobalsException("<SUBSCRIPT> " + node.name);
        put(conn(node), data(node), new ArrayList<>(node.subs), value);
    }

    /** Writes or removes (value null) one node, journalling the prior value inside a transaction. */
    void put(Conn conn, TreeMap<List<Object>, Object> data, List<Object> key, Object value) {
        Object prior = value == null ? data.remove(key) : data.put(key, value);
        if (conn != null && conn.level > 0)
            conn.journal.add(new Object[] { data, key, prior });
    }

    void kill(Node node, boolean withSubnodes) {
        TreeMap<List<Object>, Object> data = data(node);
        Conn conn = conn(node);
        if (!withSubnodes) {
            put(conn, data, new ArrayList<>(node.subs), null);
            return;
        }
        killTree(conn, data, node.subs);
    }

    /** Removes a node and everything below it. */
    void killTree(Conn conn, TreeMap<List<Object>, Object> data, List<Object> key) {
        List<Object> high = new ArrayList<>(key);
        high.add(HIGH);
        for (List<Object> k : new ArrayList<>(data.subMap(key, true, high, false).keySet()))
            put(conn, data, k, null);
    }

    /** Ends a connection: undoes its open transaction and drops its locks. */
    void disconnect(Conn conn) {
        if (conn.level > 0) rollback(conn, 0);
        releaseAllLocks(conn);
        conn.connected = false;
    }

    int dataValue(Node node) {
        TreeMap<List<Object>, Object> data = data(node);
        List<Object> next = data.higherKey(node.subs);
        boolean below = next != null && next.size() > node.subs.size() && next.subList(0, node.subs.size()).equals(node.subs);
        return (data.containsKey(node.subs) ? 1 : 0) + (below ? 10 : 0);
    }

    /** The next (or previous) subscript at the node's last level, "" at the end. */
    String walk(Node node, boolean forward) {
        int n = node.subs.size();
        if (n == 0) throw new GlobalsException("Subscript number out of range");
        TreeMap<List<Object>, Object> data = data(node);
        List<Object> prefix = node.subs.subList(0, n - 1);
        Object last = node.subs.get(n - 1);
        List<Object> from = new ArrayList<>(prefix);
        boolean start = "".equals(last);
        from.add(start ? (forward ? LOW : HIGH) : last);
        if (forward && !start) from.add(HIGH);
        List<Object> key = forward ? data.higherKey(from) : data.lowerKey(from);
        if (key == null || key.size() < n || KEY.compare(key.subList(0, n - 1), prefix) != 0)
            return "";
        return text(key.get(n - 1));
    }

    // ------------------------------------------------------------ locks

    void acquireLock(Node node, int options, int timeout) throws InterruptedException {
        Conn conn = conn(node);
        boolean shared = (options & 2) != 0;
        if ((options & 1) == 0) releaseAllLocks(conn);
        List<Object> key = new ArrayList<>();
        key.add(conn.namespace);
        key.add(node.name);
        key.addAll(node.subs);
        long end = System.currentTimeMillis() + timeout * 1000L;
        Lock lock = locks.computeIfAbsent(key, k -> new Lock());
        while (!(shared ? (lock.exclusive == null || lock.exclusive == conn)
                        : ((lock.exclusive == null || lock.exclusive == conn)
                           && (lock.shared.isEmpty() || lock.shared.keySet().equals(java.util.Collections.singleton(conn)))))) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                if (lock.exclusive == null && lock.shared.isEmpty()) locks.remove(key);
                throw new GlobalsException("Lock timeout on ^" + node.name + node.subs);
            }
            wait(left);
            lock = locks.computeIfAbsent(key, k -> new Lock());
        }
        if (shared) lock.shared.merge(conn, 1, Integer::sum);
        else { lock.exclusive = conn; lock.exclusiveCount++; }
    }

    void releaseLock(Node node, int options) {
        Conn conn = conn(node);
        List<Object> key = new ArrayList<>();
        key.add(conn.namespace);
        key.add(node.name);
        key.addAll(node.subs);
        Lock lock = locks.get(key);
        if (lock == null) return;
        if ((options & 2) != 0) {
            lock.shared.computeIfPresent(conn, (c, count) -> count > 1 ? count - 1 : null);
        } else if (lock.exclusive == conn && --lock.exclusiveCount == 0) {
            lock.exclusive = null;
        }
        if (lock.exclusive == null && lock.shared.isEmpty()) locks.remove(key);
        notifyAll();
    }

    void releaseAllLocks(Conn conn) {
        locks.values().removeIf(lock -> {
            lock.shared.remove(conn);
            if (lock.exclusive == conn) { lock.exclusive = null; lock.exclusiveCount = 0; }
            return lock.exclusive == null && lock.shared.isEmpty();
        });
        notifyAll();
    }

    // ------------------------------------------------------------ transactions

    void startTransaction(Conn conn) {
        conn.marks.push(conn.journal.size());
        conn.level++;
    }

    void commit(Conn conn) {
        if (conn.level == 0) throw new GlobalsException("No transaction in progress");
        conn.marks.pop();
        if (--conn.level == 0) conn.journal.clear();
    }

    /** Undoes the newest levels, all of them when levels is 0 or more than are open. */
    @SuppressWarnings("unchecked")
    void rollback(Conn conn, int levels) {
        if (levels <= 0 || levels > conn.level) levels = conn.level;
        for (; levels > 0; levels--) {
            int mark = conn.marks.pop();
            while (conn.journal.size() > mark) {
                Object[] entry = conn.journal.remove(conn.journal.size() - 1);
                TreeMap<List<Object>, Object> data = (TreeMap<List<Object>, Object>) entry[0];
                if (entry[2] == null) data.remove(entry[1]);
                else data.put((List<Object>) entry[1], entry[2]);
            }
            conn.level--;
        }
    }
}
