/*
 * Runs the persister over TCP against a separate JVM running standin.Server, which the class setup
 * starts on a port read from the server's output and the teardown destroys. One shared persister
 * serves most tests, while the threading test and the refusal test open their own. Records stored
 * in one test stay on the server for the others, and the class sets no method order.
 */
package com.selberix.xep;

import static org.junit.Assert.*;

import demo.Account;
import demo.Ticket;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The persister's work over TCP, against the stand-in server program started on a free loopback
 * port.
 */
public class RemoteTest {

    /**
     * The child server process; stopServer destroys it.
     */
    static Process server;
    static int port;
    static EventPersister persister;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the server with the same java executable and class path as the tests, so
        // standin.Server resolves as it does here; the argument 0 is passed as its port.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "standin.Server", "0")
                .redirectErrorStream(true).start();
        // Only the first output line is read, and with stderr merged an error message could arrive
        // here. The port is the text after the last colon: a line ending ':51234' gives 51234, and
        // a line with no colon makes parseInt fail on the whole line.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull("the server printed nothing", line);
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
        persister = PersisterFactory.createPersister();
        persister.connect("127.0.0.1", port, "REMOTE", "", "");
        persister.importSchema(new String[] { "demo.Ticket", "demo.Account" });
    }

    @AfterClass
    public static void stopServer() {
        // persister stays null if startServer failed before connecting.
        if (persister != null)
            persister.close();
        server.destroy();
    }

    @Test
    public void storesQueriesAndUpdatesOverTcp() {
        Event event = persister.getEvent("demo.Ticket");
        Ticket one = new Ticket();
        one.title = "one";
        event.store(one);
        Ticket two = new Ticket();
        two.title = "two";
        Ticket three = new Ticket();
        three.title = "three";
        // Storing an array returns one ID per object. The test expects the two IDs to be
        // consecutive and getObject by ID to return the matching object.
        long[] ids = event.store(new Object[] { two, three });
        assertEquals(ids[0] + 1, ids[1]);
        assertEquals("three", ((Ticket) event.getObject(ids[1])).title);

        EventQuery<Ticket> query = event.createQuery("SELECT * FROM demo.Ticket WHERE title <> ? ORDER BY title");
        query.setParameter(1, "two");
        query.execute();
        assertEquals("one", query.getNext(null).title);
        assertEquals("three", query.getNext(null).title);
        assertNull(query.getNext(null));
        // Each execute restarts the same query from its first row, so each of the three runs sees
        // one and three again.
        query.execute();
        assertEquals(2, query.getAll().size());
        query.execute();
        Ticket first = query.getNext(null);
        first.title = "uno";
        // one becomes uno, and the next getNext lands on three, which deleteCurrent removes. The
        // last run therefore leaves only uno, since the parameter excludes two.
        query.updateCurrent(first);
        query.getNext(null);
        query.deleteCurrent();
        query.execute();
        assertEquals("uno", query.getNext(null).title);
        assertNull(query.getNext(null));
        query.close();

        two.title = "deux";
        // ids[0] is two's ID: updateObject by ID renames it, and after deleteObject getObject
        // gives null.
        event.updateObject(ids[0], two);
        assertEquals("deux", ((Ticket) event.getObject(ids[0])).title);
        event.deleteObject(ids[0]);
        assertNull(event.getObject(ids[0]));

        Event sync = persister.getEvent("demo.Ticket", Event.INDEX_MODE_SYNC);
        Ticket indexed = new Ticket();
        indexed.title = "indexed";
        // store on the synchronously indexed event returns the new ID, which is fed straight to
        // getObject.
        assertEquals("indexed", ((Ticket) sync.getObject(sync.store(indexed))).title);
        // These calls make no assertion; they only have to complete over TCP without throwing.
        event.startIndexing();
        event.stopIndexing();
        event.waitForIndexing(1);
    }

    @Test
    public void storesByIdKeysAndRollsBackOverTcp() {
        Event event = persister.getEvent("demo.Account");
        Account account = new Account();
        account.number = "R-1";
        account.owner = "Remote";
        event.store(account);
        assertEquals("Remote", ((Account) event.getObject(new Object[] { "R-1" })).owner);

        // The update inside this transaction is undone by rollback, so owner reads Remote again;
        // commit keeps the delete made inside the second transaction.
        persister.startTransaction();
        account.owner = "Changed";
        event.updateObject(new Object[] { "R-1" }, account);
        persister.rollback();
        assertEquals("Remote", ((Account) event.getObject(new Object[] { "R-1" })).owner);
        persister.startTransaction();
        event.deleteObject(new Object[] { "R-1" });
        persister.commit();
        assertNull(event.getObject(new Object[] { "R-1" }));
        // Over TCP, rollback to a level and getTransactionLevel throw
        // UnsupportedOperationException rather than XEPException.
        try {
            persister.rollback(1);
            fail("rollback(level) remotely");
        } catch (UnsupportedOperationException ex) {
        }
        try {
            persister.getTransactionLevel();
            fail("getTransactionLevel remotely");
        } catch (UnsupportedOperationException ex) {
        }
    }

    /**
     * The timeout fails the test after 60 seconds if the threads hang, instead of blocking the
     * build.
     */
    @Test(timeout = 60000)
    public void storesFromTwoThreadsOverTcp() throws Exception {
        // An exception thrown in a worker thread does not fail a JUnit test. So each thread adds
        // its errors to this synchronized list, and the main thread compares the list with an
        // empty one, which prints them on failure.
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            // Distinct prefixes keep the two threads' ID keys apart, for example T0-5 and T1-5.
            String prefix = "T" + t + "-";
            threads[t] = new Thread(() -> {
                // Each thread opens and closes its own persister, and so its own connection,
                // instead of sharing the class's one.
                EventPersister own = PersisterFactory.createPersister();
                own.connect("127.0.0.1", port, "REMOTE", "", "");
                try {
                    Event event = own.getEvent("demo.Account");
                    for (int i = 0; i < 200; i++) {
                        Account account = new Account();
                        account.number = prefix + i;
                        account.owner = prefix + i;
                        event.store(account);
                        assertEquals(prefix + i, ((Account) event.getObject(new Object[] { prefix + i })).owner);
                    }
                } catch (Throwable ex) {
                    errors.add(ex);
                } finally {
                    own.close();
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads)
            thread.join();
        assertEquals(new ArrayList<Throwable>(), errors);
    }

    @Test
    public void callsFunctionsAndClassMethodsOverTcp() {
        Event event = persister.getEvent("demo.Account");
        Account account = new Account();
        account.number = "C-1";
        event.store(account);
        // %ExistsId comes back as the Long 1 while C-1 exists, and as 0 after %DeleteId removes
        // it.
        assertEquals(1L, persister.callClassMethod("demo.Account", "%ExistsId", "C-1"));
        persister.callVoidClassMethod("demo.Account", "%DeleteId", "C-1");
        assertEquals(0L, persister.callClassMethod("demo.Account", "%ExistsId", "C-1"));
        assertEquals("0", persister.callFunction("IsExtentEmpty", "%apiXEP", "demo.Ticket"));
        persister.callProcedure("cleanup", "%apiXTGlobals");
        try {
            // A call to a routine that does not exist must surface as XEPException.
            persister.callFunction("Missing", "NoSuchRoutine");
            fail("a missing routine");
        } catch (XEPException ex) {
        }
    }

    @Test
    public void refusesWhatTcpCannotDo() throws Exception {
        EventPersister other = PersisterFactory.createPersister();
        try {
            // The host SPCHOST combined with a TCP port is refused.
            other.connect("SPCHOST", port, "REMOTE", "", "");
            fail("SPCHOST over TCP");
        } catch (XEPException ex) {
        }
        int closed;
        // Binding port 0 takes a free port, and try-with-resources closes the socket at once, so
        // the connect below should find no listener there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            other.connect("127.0.0.1", closed, "REMOTE", "", "");
            fail("a port with no server");
        } catch (XEPException ex) {
        }
    }
}
