package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Store.Conn;

/**
 * Stand-in for the database server's JDBC side: one session per client connection, serving the
 * requests of com.selberix.jdbc.CacheConnection on the store of this JVM. A request is [int
 * length][byte kind][payload], a reply [int length][byte status][payload], status 0 for success
 * and 1 for an error whose payload is its message. Kinds: H hello (namespace, user, password),
 * X an XEP frame of xep.internal.Util, Q a query (SQL, then each parameter: n and a number, s and
 * a string, or empty for none; the reply is the matching IDs), A auto-commit, C commit, R rollback, Z close. In-process,
 * LCBJNISocket's natives carry the bytes; started with a port on its command line, it serves them
 * over TCP on the loopback address.
 */
public final class Server {

    final Conn conn = new Conn();
    boolean autoCommit = true;

    byte[] handle(int kind, byte[] payload) {
        String[] args = new String(payload, StandardCharsets.UTF_8).split("\0", -1);
        synchronized (Store.store) {
            switch (kind) {
                case 'H':
                    // The user and password in args[1] and args[2] are ignored, so any credentials
                    // open a session, unlike a real server, which checks them.
                    conn.namespace = args[0];
                    conn.connected = true;
                    return "1:UTF8".getBytes(StandardCharsets.UTF_8);
                case 'X':
                    return Xep.frame(conn, payload);
                case 'Q': {
                    List<Object> parameters = new ArrayList<>();
                    for (int i = 1; i < args.length; i++)
                        parameters.add(args[i].isEmpty() ? null : args[i].charAt(0) == 'n' ? (Object) new BigDecimal(args[i].substring(1)) : args[i].substring(1));
                    return String.join("\0", Sql.query(conn, args[0], parameters)).getBytes(StandardCharsets.UTF_8);
                }
                case 'A':
                    autoCommit = args[0].equals("1");
                    if (!autoCommit && conn.level == 0) Store.store.startTransaction(conn);
                    if (autoCommit && conn.level > 0) Store.store.commit(conn);
                    return new byte[0];
                case 'C':
                    while (conn.level > 0) Store.store.commit(conn);
                    if (!autoCommit) Store.store.startTransaction(conn);
                    return new byte[0];
                case 'R':
                    Store.store.rollback(conn, 0);
                    if (!autoCommit) Store.store.startTransaction(conn);
                    return new byte[0];
                case 'Z':
                    close();
                    return new byte[0];
                default:
                    throw new IllegalArgumentException("Unknown request kind " + kind);
            }
        }
    }

    void close() {
        synchronized (Store.store) {
            Store.store.disconnect(conn);
        }
    }

    /** Answers one request frame, errors included. */
    byte[] reply(int kind, byte[] payload) {
        int status = 0;
        byte[] result;
        try {
            result = handle(kind, payload);
        } catch (RuntimeException ex) {
            status = 1;
            result = String.valueOf(ex.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        try {
            out.writeInt(result.length + 1);
            out.writeByte(status);
            out.write(result);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return frame.toByteArray();
    }

    /** A session reached through LCBJNISocket: request bytes in, reply bytes out. */
    static final class Pipe {
        final Server server = new Server();
        final ByteArrayOutputStream requests = new ByteArrayOutputStream();
        final ByteArrayOutputStream replies = new ByteArrayOutputStream();
        byte[] pending = new byte[0];
        int read;

        void write(byte[] buffer, int offset, int length) {
            requests.write(buffer, offset, length);
            byte[] bytes = requests.toByteArray();
            int at = 0;
            while (bytes.length - at >= 5) {
                int size = ((bytes[at] & 0xff) << 24) | ((bytes[at + 1] & 0xff) << 16) | ((bytes[at + 2] & 0xff) << 8) | (bytes[at + 3] & 0xff);
                if (bytes.length - at - 4 < size) break;
                byte[] reply = server.reply(bytes[at + 4], Arrays.copyOfRange(bytes, at + 5, at + 4 + size));
                replies.write(reply, 0, reply.length);
                at += 4 + size;
            }
            requests.reset();
            requests.write(bytes, at, bytes.length - at);
        }

        int read(byte[] buffer, int offset, int length) {
            if (read == pending.length) {
                pending = replies.toByteArray();
                replies.reset();
                read = 0;
                if (pending.length == 0) return -1;
            }
            int count = Math.min(length, pending.length - read);
            System.arraycopy(pending, read, buffer, offset, count);
            read += count;
            return count;
        }
    }

    /** Serves one TCP client until it closes its connection. */
    static void serve(Socket socket) {
        Server server = new Server();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                out.write(server.reply(request[0], Arrays.copyOfRange(request, 1, request.length)));
                out.flush();
            }
        } catch (EOFException ex) {
        } catch (IOException ex) {
            System.err.println("standin: " + ex.getMessage());
        } finally {
            server.close();
        }
    }

    /** Usage: standin.Server PORT. Serves on the loopback address until stopped. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("standin server listening on " + listener.getInetAddress().getHostAddress() + ":" + listener.getLocalPort());
            while (true) {
                Socket client = listener.accept();
                new Thread(() -> serve(client), "standin-client").start();
            }
        }
    }
}
