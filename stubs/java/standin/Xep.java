package standin;

import com.selberix.globals.GlobalsException;

import standin.Store.Conn;

/**
 * Stand-in for the server's %apiXEP routines and the classes they import.
 */
final class Xep {

    static Object call(Conn conn, String function, Object[] args) {
        switch (function) {
            case "Handshake":
                return Store.text(args[0]) + ":1:UTF8";
            default:
                throw new GlobalsException("<NOLINE> " + function + "^%apiXEP");
        }
    }

    /** Answers a frame of xep.internal.Util: a 14-byte header, then its payload. */
    static byte[] frame(Conn conn, byte[] frame) {
        throw new GlobalsException("XEP frame " + frame[0] + " not supported");
    }

    static Object classMethod(Conn conn, String className, String method, Object[] args) {
        throw new GlobalsException("<CLASS DOES NOT EXIST> " + className);
    }
}
