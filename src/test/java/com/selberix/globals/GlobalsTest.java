/*
 * Exercises the globals API in the USER namespace through one shared connection from
 * ConnectionContext, opened before any test and closed after all of them. Each test writes to its
 * own global, killing it first where leftovers would change the result, so tests do not depend on
 * run order. Failures are checked by catching GlobalsException and, where a code is given, its
 * error code.
 */
package com.selberix.globals;

import static org.junit.Assert.*;

import com.selberix.globals.impl.ConnectionImpl;
import com.selberix.globals.impl.GlobalsDirectoryImpl;
import com.selberix.globals.impl.NodeReferenceImpl;
import com.selberix.globals.impl.ValueListImpl;
import com.selberix.xep.EventPersister;
import com.selberix.xep.PersisterFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connections, nodes, subscripts, locks, transactions, lists, the global directory and server
 * calls, through ConnectionContext and the globals.impl wrappers, in one non-thread-specific
 * process.
 */
public class GlobalsTest {

    static Connection connection;

    @BeforeClass
    public static void connect() {
        connection = ConnectionContext.getConnection();
        try {
            // Runs before connect so that the error for an unconnected session, code 401, can be
            // observed.
            connection.createNodeReference("early");
            fail("a node reference before connect");
        } catch (GlobalsException ex) {
            assertEquals(401, ex.getErrorCode());
        }
        connection.connect("USER", "", "");
    }

    @AfterClass
    public static void close() {
        connection.close();
    }

    @Test
    public void connectsAndSwitchesNamespace() {
        // A ConnectionImpl made without arguments is expected to be connected already and in USER,
        // since the shared session was connected in setup.
        Connection wrapper = new ConnectionImpl();
        assertTrue(wrapper.isConnected());
        assertEquals("USER", wrapper.getNamespace());
        assertTrue(wrapper.getProductVersion().length() > 0);
        NodeReference node = wrapper.createNodeReference("ns");
        node.set("in user");
        // Switching to OTHER hides the value and switching back shows it again, so the same node
        // reference reads in whatever namespace is current.
        wrapper.setNamespace("OTHER");
        assertNull(node.getString());
        wrapper.setNamespace("USER");
        assertEquals("in user", node.getString());
        try {
            wrapper.setNamespace(null);
            fail();
        } catch (GlobalsException ex) {
            assertEquals(403, ex.getErrorCode());
        }
    }

    @Test
    public void sharesTheProcessSessionWithAPersister() {
        NodeReference node = connection.createNodeReference("session");
        EventPersister persister = PersisterFactory.createPersister();
        persister.connect("USER", "", "");
        // The transaction is begun with the persister connected at the same time, and the rollback
        // must still undo the write.
        connection.startTransaction();
        node.set("undone");
        connection.rollback();
        assertNull(node.getString());
        persister.close();
        // Closing the persister must leave the shared connection usable.
        node.set("after close");
        assertEquals("after close", node.getString());
    }

    @Test
    public void callsFunctionsProceduresAndClassMethods() {
        EventPersister persister = PersisterFactory.createPersister();
        persister.connect("USER", "", "");
        persister.importSchema("demo.Ticket");
        demo.Ticket ticket = new demo.Ticket();
        String id = Long.toString(persister.getEvent("demo.Ticket").store(ticket));
        // callClassMethod must return the Integer 1 here, while callFunction below returns the
        // String "1"; the bytes variants return the reply as bytes.
        assertEquals(1, connection.callClassMethod("demo.Ticket", "%ExistsId", id));
        assertArrayEquals("1".getBytes(), (byte[]) connection.callBytesClassMethod("demo.Ticket", "%ExistsId", id));
        connection.callVoidClassMethod("demo.Ticket", "%DeleteId", id);
        assertEquals(0, connection.callClassMethod("demo.Ticket", "%ExistsId", id));
        assertEquals("1", connection.callFunction("IsExtentEmpty", "%apiXEP", "demo.Nothing"));
        assertArrayEquals("1".getBytes(), (byte[]) connection.callBytesFunction("IsExtentEmpty", "%apiXEP", "demo.Nothing"));
        connection.callProcedure("cleanup", "%apiXTGlobals");
        persister.close();
        try {
            connection.callClassMethod("demo.Nothing", "%ExistsId", "1");
            fail("an unknown class");
        } catch (GlobalsException ex) {
        }
        try {
            connection.callFunction("Missing", "NoSuchRoutine");
            fail("an unknown routine");
        } catch (GlobalsException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("NoSuchRoutine"));
        }
    }

    @Test
    public void setsAndGetsEveryType() {
        NodeReference node = new NodeReferenceImpl("types");
        node.kill();
        node.set(42, "int");
        node.set(1L << 40, "long");
        node.set(2.5, "double");
        node.set("text", "string");
        node.set(new byte[] { 1, 2, 3 }, "bytes");
        assertEquals(42, node.getInt("int"));
        assertEquals(1L << 40, node.getLong("long"));
        assertEquals(2.5, node.getDouble("double"), 0);
        assertEquals("text", node.getString("string"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, node.getBytes("bytes"));
        // Reads convert between types: the int node reads as "42", and 2.5 read as an int gives 2.
        assertEquals("42", node.getString("int"));
        assertEquals(2, node.getInt("double"));
        assertEquals(Integer.valueOf(42), node.getObject("int"));
        // Setting with trailing subscripts must not move the reference, so its subscript count
        // stays 0.
        assertEquals(0, node.getSubscriptCount());

        // An undefined node reads as null for String and Object but makes getInt throw.
        assertNull(node.getString("missing"));
        assertNull(node.getObject("missing"));
        try {
            node.getInt("missing");
            fail("int read of an undefined node");
        } catch (GlobalsException ex) {
        }
        try {
            node.set(1, new Object());
            fail("a subscript of an unsupported type");
        } catch (GlobalsException ex) {
        }
        assertEquals(0, node.getSubscriptCount());
    }

    @Test
    public void existsKillsAndIncrements() {
        NodeReference node = connection.createNodeReference("tree");
        node.kill();
        node.set("top");
        node.set("leaf", "a", 1);
        // The reference now points at ^tree("a"), which has no value of its own but holds the
        // subnode ^tree("a",1).
        node.appendSubscript("a");
        try {
            node.setSubscriptCount(-1);
            fail("a negative subscript count");
        } catch (GlobalsException ex) {
        }
        assertFalse(node.exists());
        assertTrue(node.hasSubnodes());
        // Trailing subscripts are relative to the current ones, so exists(1) tests ^tree("a",1).
        assertTrue(node.exists(1));
        node.set("mid");
        node.killNode();
        assertFalse(node.exists());
        assertTrue(node.hasSubnodes());
        node.setSubscriptCount(0);
        assertEquals("top", node.getString());
        // kill with a subscript removes only the ^tree("a") subtree; the root value stays.
        node.kill("a");
        assertFalse(node.hasSubnodes());
        assertEquals("top", node.getString());

        // The kill above also cleared the counter, so it counts 0 + 5 = 5, then 5 + 2 = 7.
        assertEquals(5, node.increment(5, "count"));
        assertEquals(7, node.increment(2, "count"));
        assertEquals(7, node.getLong("count"));
    }

    @Test
    public void walksSubscriptsInCollationOrder() {
        NodeReference node = connection.createNodeReference("walk");
        node.kill();
        for (Object sub : new Object[] { "b", 10, "a", 2, "10x", -1.5, "3" })
            node.set("v", sub);
        try {
            // The empty string cannot be a subscript; the walks below use it as both start marker
            // and end marker.
            node.set("v", "");
            fail("an empty subscript");
        } catch (GlobalsException ex) {
        }
        List<String> forward = new ArrayList<String>();
        node.appendSubscript("");
        // nextSubscript() does not advance the reference, so each result is stored back with
        // setSubscript; without that the loop would return the first subscript forever.
        for (String sub = node.nextSubscript(); sub.length() > 0; sub = node.nextSubscript()) {
            forward.add(sub);
            node.setSubscript(1, sub);
        }
        // Numbers collate first in numeric order, with the string "3" treated as the number 3,
        // then the other strings, so "10x" follows 10 and precedes "a".
        assertEquals(Arrays.asList("-1.5", "2", "3", "10", "10x", "a", "b"), forward);

        List<String> backward = new ArrayList<String>();
        // Resetting to the empty string starts the backward walk from the last subscript.
        node.setSubscript(1, "");
        for (String sub = node.previousSubscript(); sub.length() > 0; sub = node.previousSubscript()) {
            backward.add(sub);
            node.setSubscript(1, sub);
        }
        assertEquals(Arrays.asList("b", "a", "10x", "10", "3", "2", "-1.5"), backward);

        node.setSubscript(1, 3);
        assertEquals("10", node.nextSubscript());
        assertEquals(3, node.getIntSubscript(1));
        assertEquals("3", node.getStringSubscript(1));
        try {
            node.getStringSubscript(2);
            fail();
        } catch (GlobalsException ex) {
        }
        try {
            node.setSubscript(3, "x");
            fail();
        } catch (GlobalsException ex) {
        }
        node.setSubscriptCount(0);
        // With no subscripts left, the argument is read at the top level: the next subscript after
        // -1.5 is "2".
        assertEquals("2", node.nextSubscript(-1.5));
    }

    @Test
    public void locksOnOneConnectionDoNotConflict() {
        NodeReference node = connection.createNodeReference("lock");
        // Several locks on one node and a subnode, all on the same connection, are taken and
        // released without blocking one another; releaseAllLocks then drops anything still held.
        node.acquireLock(102, 104);
        node.acquireLock(101, 103);
        node.acquireLock(102, 103, "sub");
        node.releaseLock(102, 106, "sub");
        node.releaseLock(101, 105);
        node.releaseLock(102, 106);
        connection.releaseAllLocks();
        try {
            // A code outside the accepted set, as type or as mode, throws.
            node.acquireLock(100, 104);
            fail("invalid lock type");
        } catch (GlobalsException ex) {
        }
        try {
            node.acquireLock(102, 100);
            fail("invalid lock mode");
        } catch (GlobalsException ex) {
        }
    }

    @Test
    public void rollsBackTransactions() {
        NodeReference node = connection.createNodeReference("tx");
        node.kill();
        node.set("before");
        connection.startTransaction();
        node.set("level 1");
        connection.startTransaction();
        node.set("level 2");
        assertEquals(2, connection.transactionLevel());
        // rollback(1) undoes only the inner level, leaving "level 1".
        connection.rollback(1);
        assertEquals(1, connection.transactionLevel());
        assertEquals("level 1", node.getString());
        connection.startTransaction();
        node.kill();
        // This commit closes level 2 only, so the kill is still inside level 1 and the rollback()
        // below undoes both, restoring "before".
        connection.commit();
        assertNull(node.getString());
        connection.rollback();
        assertEquals(0, connection.transactionLevel());
        assertEquals("before", node.getString());

        connection.startTransaction();
        node.set("kept");
        // Committing at level 1 makes the write permanent, so a later rollback with no open
        // transaction leaves "kept".
        connection.commit();
        assertEquals(0, connection.transactionLevel());
        connection.rollback();
        assertEquals("kept", node.getString());
    }

    @Test
    public void buildsStoresAndReadsBackLists() {
        ValueList inner = new ValueListImpl();
        inner.append("nested");
        ValueList list = new ValueListImpl();
        list.append("s");
        list.append(7);
        list.append(1L << 40);
        list.append(1.25);
        // A null element and the nested list each count as one element, giving 7.
        list.append((Integer) null);
        list.append(new byte[] { 'b' });
        list.append(inner);
        assertEquals(7, list.length());

        NodeReference node = connection.createNodeReference("lists");
        node.set(list, 1);
        ValueList back = node.getList(1);
        assertEquals("s", back.getNextString());
        assertEquals(7, back.getNextInt());
        assertEquals(1L << 40, back.getNextLong());
        assertEquals(1.25, back.getNextDouble(), 0);
        // Elements come back in append order through typed getters; the null reads back as null.
        assertNull(back.getNextObject());
        assertArrayEquals(new byte[] { 'b' }, back.getNextBytes());
        assertEquals("nested", back.getNextList().getNextString());
        // resetToFirst and skipNext move the read cursor: skipping one lands on the 7.
        back.resetToFirst();
        back.skipNext(1);
        assertEquals(7, back.getNextInt());
        assertEquals(7, back.getAll().length);
        back.clear();
        assertEquals(0, back.length());
        // An undefined node yields a null list, and a zero buffer size for createList fails with
        // code 404.
        assertNull(node.getList(2));
        try {
            connection.createList(0);
            fail();
        } catch (GlobalsException ex) {
            assertEquals(404, ex.getErrorCode());
        }
    }

    @Test
    public void listsGlobalNames() {
        for (String name : new String[] { "dirB", "dirA", "dirC" })
            connection.createNodeReference(name).set(1);
        GlobalsDirectory directory = new GlobalsDirectoryImpl();
        // nextGlobalName(name) starts after the given name and the no-argument forms move on from
        // the last name returned, so the directory walks dirA to dirB, dirC and back to dirB.
        assertEquals("dirB", directory.nextGlobalName("dirA"));
        assertEquals("dirC", directory.nextGlobalName());
        assertEquals("dirB", directory.previousGlobalName());
        connection.createNodeReference("dirBB").set(1);
        // refresh picks up dirBB, created after the directory, while keeping the position at dirB.
        directory.refresh();
        assertEquals("dirBB", directory.nextGlobalName());
        List<String> names = new ArrayList<String>();
        directory.nextGlobalName("");
        for (String name = directory.nextGlobalName(""); name.length() > 0; name = directory.nextGlobalName())
            names.add(name);
        assertTrue(names.containsAll(Arrays.asList("dirA", "dirB", "dirBB", "dirC")));
        assertFalse(names.toString().contains("ISCGD"));
        directory.close();
        try {
            directory.refresh();
            fail();
        } catch (GlobalsException ex) {
        }
    }
}
