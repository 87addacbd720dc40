/*
 * Looks up the shared connection by the name of this implementation class and casts the result to
 * GlobalsConnectionJNIInternal.
 */
package com.selberix.globals.internal.isc;

import com.selberix.globals.ConnectionContext;

public class ConnectionContextInternal extends ConnectionContext
{
    public static GlobalsConnectionJNIInternal getConnection()
    {
        return (GlobalsConnectionJNIInternal) getConnection("com.selberix.globals.internal.isc.GlobalsConnectionJNIInternal");
    }
}
