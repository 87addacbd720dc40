/*
 * Takes one EventPersister through its lifecycle. A connect with an empty namespace is refused, a
 * real connect opens both the globals connection and a JDBC connection, and a second connect is
 * refused. After close, calls are refused and reconnecting works. Close must also close the JDBC
 * connection, and a reconnect opens a new one instead of reusing the old.
 */
package com.selberix.xep;

import static org.junit.Assert.*;

import com.selberix.jdbc.CacheConnection;

import org.junit.Test;

/**
 * An EventPersister connects locally, through the globals connection and the JDBC driver
 * on SPCHOST, and closes.
 */
public class ConnectTest {

    @Test
    public void connectsLocallyAndCloses() throws Exception {
        EventPersister persister = PersisterFactory.createPersister();
        try {
            // The refused connect leaves the persister unconnected, which is why the next connect
            // succeeds.
            persister.connect("", "", "");
            fail("empty namespace");
        } catch (XEPException ex) {
        }
        persister.connect("USER", "_SYSTEM", "SYS");
        assertTrue(persister.getConnection().isConnected());
        assertEquals("USER", persister.getConnection().getNamespace());
        CacheConnection jdbc = (CacheConnection) persister.getJDBCConnection();
        assertFalse(jdbc.isClosed());
        try {
            persister.connect("USER", "", "");
            fail("connecting twice");
        } catch (XEPException ex) {
        }
        persister.close();
        assertTrue(jdbc.isClosed());
        assertFalse(persister.getConnection().isConnected());
        try {
            persister.getEvent("demo.Anything");
            fail("a call after close");
        } catch (XEPException ex) {
        }

        persister.connect("USER", "", "");
        assertNotSame(jdbc, persister.getJDBCConnection());
        assertFalse(persister.getJDBCConnection().isClosed());
        persister.close();
    }
}
