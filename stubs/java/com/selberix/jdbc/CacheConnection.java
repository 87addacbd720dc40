/*
 * Routes every exchange through the synchronized request method, so threads sharing a connection
 * take turns on its one socket. The constructor's H request fills the unicode and locale values,
 * and close sends Z once before marking the connection closed.
 */
package com.selberix.jdbc;

import com.selberix.internal.lcbjni.LCBJNISocket;
import com.selberix.util.MachineInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Stand-in for the server's JDBC connection. For host SPCHOST its socket comes from
 * LCBJNISocket, whose natives hand the bytes to the stand-in server in this process; for any other
 * host it is a TCP socket to the stand-in server program (standin.Server). Both carry the framing
 * of standin.Server: a request is [int length][byte kind][payload], a reply [int length][byte
 * status][payload]. Members of java.sql.Connection that the library does not call throw
 * SQLFeatureNotSupportedException.
 */
public class CacheConnection implements Connection {

    private final Socket socket;
    private final DataOutputStream out;
    private final DataInputStream in;
    private final String hostAddress;
    private boolean unicode;
    private String locale;
    private boolean closed;

    CacheConnection(String host, int port, String namespace, String user, String password) throws SQLException {
        try {
            if (host.equalsIgnoreCase("SPCHOST")) {
                socket = LCBJNISocket.getLCBJNISocket(host, port, namespace, user, password, MachineInfo.getExeName());
            } else {
                socket = new Socket(host, port);
            }
            hostAddress = socket.getInetAddress().getHostAddress();
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // LCBJNIInputStream reads only through read(byte[], int, int), which the buffer uses.
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        } catch (IOException ex) {
            throw new SQLException("Cannot connect to " + host + ":" + port + ": " + ex.getMessage(), ex);
        }
        String[] session = text(request('H', strings(namespace, user, password))).split(":");
        unicode = session[0].equals("1");
        locale = session[1];
    }

    /** Sends one request and returns the reply's payload; an error reply throws SQLException. */
    synchronized byte[] request(int kind, byte[] payload) throws SQLException {
        if (closed)
            throw new SQLException("Connection is closed");
        try {
            out.writeInt(payload.length + 1);
            out.writeByte(kind);
            out.write(payload);
            out.flush();
            byte[] reply = new byte[in.readInt() - 1];
            int status = in.readByte();
            in.readFully(reply);
            if (status != 0)
                throw new SQLException(text(reply));
            return reply;
        } catch (IOException ex) {
            throw new SQLException("Connection to the server failed: " + ex.getMessage(), ex);
        }
    }

    static byte[] strings(String... values) {
        return String.join("\0", values).getBytes(StandardCharsets.UTF_8);
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public boolean isServerUnicode() {
        return unicode;
    }

    public String getServerLocale() {
        return locale;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    /** Sends an XEP frame: the 14-byte header that xep.internal.Util writes, then length bytes. */
    public void xepCall(byte[] buffer, int length) throws SQLException {
        request('X', java.util.Arrays.copyOf(buffer, length + 14));
    }

    /** The call's reply; null for a record that is not defined. */
    public byte[] xepCallReturn(byte[] buffer, int length) throws SQLException {
        byte[] reply = request('X', java.util.Arrays.copyOf(buffer, length + 14));
        return reply.length == 0 ? null : reply;
    }

    /** The call's result as a number, such as 1 for an object that exists. */
    public int xepCallError(byte[] buffer, int length) throws SQLException {
        return Integer.parseInt(text(request('X', java.util.Arrays.copyOf(buffer, length + 14))));
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public synchronized void close() throws SQLException {
        if (closed)
            return;
        try {
            request('Z', new byte[0]);
        } finally {
            closed = true;
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * A statement with only setObject, executeQuery and close; its result set has only next,
     * getLong, getString and close, over the IDs the server answers.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        List<Object> parameters = new ArrayList<Object>();
        // Every call on this proxy goes to the handler, including equals, hashCode and toString,
        // so those three throw here, unlike on an ordinary object.
        return (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PreparedStatement.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "setObject":
                    int index = (Integer) args[0];
                    // Only indexes below 1 are refused; an index past the statement's markers is
                    // kept and sent. JDBC's PreparedStatement.setObject instead throws
                    // SQLException for an index that matches no marker.
                    if (index < 1)
                        throw new SQLException("Invalid parameter index " + index);
                    while (parameters.size() < index) parameters.add(null);
                    parameters.set(index - 1, args[1]);
                    return null;
                case "executeQuery":
                    StringBuilder request = new StringBuilder(sql);
                    for (Object parameter : parameters)
                        request.append('\0').append(parameter == null ? "" : (parameter instanceof Number ? "n" : "s") + parameter);
                    String reply = text(request('Q', request.toString().getBytes(StandardCharsets.UTF_8)));
                    return resultSet(reply.isEmpty() ? new String[0] : reply.split("\0"));
                case "close":
                    return null;
                default:
                    throw unsupported();
            }
        });
    }

    private static ResultSet resultSet(String[] ids) {
        int[] row = { -1 };
        return (ResultSet) Proxy.newProxyInstance(CacheConnection.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "next":
                    return ++row[0] < ids.length;
                case "getString":
                    // getString and getLong ignore their column argument and read the row's ID for
                    // any column, unlike ResultSet, which reads the given column. Before the first
                    // next, row is -1, and the access throws ArrayIndexOutOfBoundsException
                    // instead of SQLException.
                    return ids[row[0]];
                case "getLong":
                    return Long.parseLong(ids[row[0]]);
                case "close":
                    return null;
                default:
                    throw unsupported();
            }
        });
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        request('A', strings(autoCommit ? "1" : "0"));
    }

    public void commit() throws SQLException {
        request('C', new byte[0]);
    }

    public void rollback() throws SQLException {
        request('R', new byte[0]);
    }

    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("Not supported by the stand-in driver");
    }

    public Statement createStatement() throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
    public String nativeSQL(String sql) throws SQLException { throw unsupported(); }
    public boolean getAutoCommit() throws SQLException { throw unsupported(); }
    public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
    public void setReadOnly(boolean readOnly) throws SQLException { throw unsupported(); }
    public boolean isReadOnly() throws SQLException { throw unsupported(); }
    public void setCatalog(String catalog) throws SQLException { throw unsupported(); }
    public String getCatalog() throws SQLException { throw unsupported(); }
    public void setTransactionIsolation(int level) throws SQLException { throw unsupported(); }
    public int getTransactionIsolation() throws SQLException { throw unsupported(); }
    public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
    public void clearWarnings() throws SQLException { throw unsupported(); }
    public Statement createStatement(int type, int concurrency) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw unsupported(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
    public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public Clob createClob() throws SQLException { throw unsupported(); }
    public Blob createBlob() throws SQLException { throw unsupported(); }
    public NClob createNClob() throws SQLException { throw unsupported(); }
    public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    public boolean isValid(int timeout) throws SQLException { throw unsupported(); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public String getClientInfo(String name) throws SQLException { throw unsupported(); }
    public Properties getClientInfo() throws SQLException { throw unsupported(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
    public void setSchema(String schema) throws SQLException { throw unsupported(); }
    public String getSchema() throws SQLException { throw unsupported(); }
    public void abort(Executor executor) throws SQLException { throw unsupported(); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
    public int getNetworkTimeout() throws SQLException { throw unsupported(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw unsupported(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw unsupported(); }
}
