package standin;

import com.selberix.globals.GlobalsException;

import standin.Store.Conn;

/**
 * Stand-in for the server routines that the client calls by name: %apiXTGlobals, %apiXEP, and the
 * class methods %ExistsId and %DeleteId. Any other routine gives a GlobalsException naming it.
 */
final class Routines {

    /** An integer result comes back as Integer, other results as String, or bytes when asked. */
    static Object call(Conn conn, String function, String routine, Object[] args, boolean bytes) {
        Object result;
        synchronized (Store.store) {
            if ("%apiXTGlobals".equals(routine)) {
                result = apiXTGlobals(function);
            } else if ("%apiXEP".equals(routine)) {
                result = Xep.call(conn, function, args);
            } else {
                throw new GlobalsException("<NOROUTINE> " + function + "^" + routine);
            }
        }
        if (bytes) return Store.bytes(result);
        return result;
    }

    static Object apiXTGlobals(String function) {
        switch (function) {
            case "upgradeXTGState": return "";
            case "cleanup": return "";
            case "setECPMode": return 1;
            default: throw new GlobalsException("<NOLINE> " + function + "^%apiXTGlobals");
        }
    }

    static Object classMethod(Conn conn, String className, String method, Object[] args) {
        synchronized (Store.store) {
            return Xep.classMethod(conn, className, method, args);
        }
    }
}
