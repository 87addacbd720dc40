package standin;

import com.selberix.globals.GlobalsException;

import standin.Store.Conn;

/**
 * Stand-in for the server's %apiXEP routines and the classes they import.
 */
final class Xep {

    static Object call(Conn conn, String function, Object[] args) {
        throw new GlobalsException("<NOLINE> " + function + "^%apiXEP");
    }

    static Object classMethod(Conn conn, String className, String method, Object[] args) {
        throw new GlobalsException("<CLASS DOES NOT EXIST> " + className);
    }
}
