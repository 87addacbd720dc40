package com.selberix.globals;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * A connection per thread and the locks between two connections: THREADING_MODEL 3 gives each
 * thread its own connection. The session type is fixed per process, so this class runs in a JVM of its own.
 */
public class ThreadSpecificTest {

    @Test
    public void eachThreadHasItsConnectionAndTheirLocksConflict() throws Exception {
        // The threading option has to be set before the first getConnection call, because the
        // session type is fixed for the whole process.
        ConnectionContext.setOption(1, 3);
        Connection mine = ConnectionContext.getConnection();
        mine.connect("USER", "", "");
        NodeReference node = mine.createNodeReference("shared");
        node.set("from main");
        node.acquireLock(102, 104);

        // The main thread still holds the lock, so the other thread's attempt ends in a
        // GlobalsException.
        assertEquals("timeout", lockFromOtherThread(mine));
        mine.releaseAllLocks();
        assertEquals("locked", lockFromOtherThread(mine));
        // With a connection per thread, repeated calls on the same thread return the same
        // instance.
        assertSame(mine, ConnectionContext.getConnection());
        mine.close();
    }

    /** Locks "shared" exclusively from a new thread, with a timeout of one second. */
    private static Object lockFromOtherThread(Connection mine) throws InterruptedException {
        // An assertion failing inside the other thread would not fail the test, so any Throwable
        // is recorded here and returned to the caller.
        AtomicReference<Object> seen = new AtomicReference<Object>();
        Thread other = new Thread(() -> {
            Connection theirs = ConnectionContext.getConnection();
            try {
                assertNotSame(mine, theirs);
                theirs.connect("USER", "", "");
                NodeReference their = theirs.createNodeReference("shared");
                their.setOption(107, 1);
                assertEquals("from main", their.getString());
                try {
                    their.acquireLock(102, 104);
                    seen.set("locked");
                } catch (GlobalsException ex) {
                    seen.set("timeout");
                }
                theirs.close();
            } catch (Throwable t) {
                seen.set(t);
            }
        });
        other.start();
        // Joining before reading makes sure the thread has finished and has set its result.
        other.join();
        return seen.get();
    }
}
