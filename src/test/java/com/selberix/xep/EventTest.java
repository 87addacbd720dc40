/*
 * Exercises Event storage on one local persister shared by the class. It covers round trips of
 * many field types, nested arrays and collections, object elements, long Latin-1 strings,
 * interface fields through a resolver, and parallel stores with generated ids. It also covers
 * access by id and by ID key, nested transactions, indexing modes and server calls. Three schemas
 * are imported in setup, and Team and Drawing are imported by the tests that use them. The ids
 * returned by store are the keys for getObject, updateObject and deleteObject.
 */
package com.selberix.xep;

import static org.junit.Assert.*;

import demo.Account;
import demo.Address;
import demo.Drawing;
import demo.Person;
import demo.Shape;
import demo.Team;
import demo.Ticket;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Storing, reading, updating and deleting events, transactions, indexing and server calls on a
 * local EventPersister.
 */
public class EventTest {

    /**
     * Opened once in setup and closed after all tests.
     */
    static EventPersister persister;

    @BeforeClass
    public static void connect() {
        persister = PersisterFactory.createPersister();
        persister.connect("XEP", "", "");
        persister.importSchema(new String[] { "demo.Person", "demo.Account", "demo.Ticket" });
    }

    @AfterClass
    public static void close() {
        persister.close();
    }

    /**
     * Builds a Person with every field set so that one round trip covers each type; only name and
     * age vary between calls.
     */
    static Person person(String name, int age) {
        Person p = new Person();
        p.name = name;
        p.age = age;
        p.height = 1.75;
        p.visits = 12L;
        p.active = true;
        p.balance = new BigDecimal("1234.56");
        p.joined = Timestamp.valueOf("2020-01-02 03:04:05.0");
        p.born = java.sql.Date.valueOf("1990-05-06");
        p.kind = Person.Kind.GUEST;
        p.home = new Address("Oslo", 150);
        // Only the last of 300 entries is non-zero, so the read-back check catches a lost or
        // shifted tail of a long array.
        p.scores = new int[300];
        p.scores[299] = 7;
        p.grid = new String[][] { { "a", "b" }, { "c" } };
        p.tags.addAll(Arrays.asList("x", "y"));
        p.lucky.add(3);
        p.places.put("work", new Address("Bergen", 5000));
        p.token = new java.util.UUID(1, 2);
        p.notes.add("note");
        // Five array levels with one element at each level except the innermost, which holds 1 and
        // 2. The test reads back the 2.
        p.deep = new int[][][][][] { { { { { 1, 2 } } } } };
        return p;
    }

    @Test
    public void storesAndReadsEvents() {
        Event event = persister.getEvent("demo.Person");
        long id = event.store(person("Ann", 30));
        Person back = (Person) event.getObject(id);
        assertEquals("Ann", back.name);
        assertEquals(30, back.age);
        assertEquals(1.75, back.height, 0);
        assertEquals(Long.valueOf(12), back.visits);
        assertTrue(back.active);
        assertEquals(new BigDecimal("1234.56"), back.balance);
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.0"), back.joined);
        assertEquals(java.sql.Date.valueOf("1990-05-06"), back.born);
        assertEquals(Person.Kind.GUEST, back.kind);
        assertEquals("Oslo", back.home.city);
        assertEquals(7, back.scores[299]);
        assertEquals("c", back.grid[1][0]);
        assertEquals(Arrays.asList("x", "y"), back.tags);
        assertTrue(back.lucky.contains(3));
        assertEquals(5000, back.places.get("work").zip);
        assertEquals(new java.util.UUID(1, 2), back.token);
        assertEquals(2, back.deep[0][0][0][0][1]);
        assertEquals(Arrays.asList("note"), back.notes);

        // A null first row checks that a null sub-array comes back as null while later rows keep
        // their content.
        Person gaps = person("Gap", 1);
        gaps.grid = new String[][] { null, { "c" } };
        back = (Person) event.getObject(event.store(gaps));
        assertNull(back.grid[0]);
        assertEquals("c", back.grid[1][0]);

        // Storing an array returns one id per object, in the same order; ids[1] belongs to Cy.
        long[] ids = event.store(new Object[] { person("Bob", 40), person("Cy", 50) });
        assertEquals("Cy", ((Person) event.getObject(ids[1])).name);
    }

    @Test
    public void storesObjectElementsAndEmptyArrays() {
        persister.importSchema("demo.Team");
        Event event = persister.getEvent("demo.Team");
        Team team = new Team();
        team.members.add(new Team.Member("Ann"));
        team.captains = new Team.Member[] { new Team.Member("Bob") };
        // Zero-length arrays must come back with length 0, not as null.
        team.numbers = new int[0];
        team.names = new String[0];
        Team back = (Team) event.getObject(event.store(team));
        assertEquals("Ann", back.members.get(0).name);
        assertEquals("Bob", back.captains[0].name);
        assertEquals(0, back.numbers.length);
        assertEquals(0, back.names.length);
    }

    @Test
    public void storesLatin1StringsAsLongAsAList() {
        Event event = persister.getEvent("demo.Ticket");
        // 99995 copies of a character that fits in Latin-1. The round trip must return the
        // identical string.
        char[] title = new char[99995];
        Arrays.fill(title, '\u00e9');
        Ticket ticket = new Ticket();
        ticket.title = new String(title);
        assertTrue(ticket.title.equals(((Ticket) event.getObject(event.store(ticket))).title));
    }

    @Test
    public void resolvesInterfaceFieldsAndElements() {
        // Maps any field or element declared as Shape to Circle, and returns null for every other
        // type. It is set before importSchema so that the import can use it.
        persister.setInterfaceResolver((declaring, field, type) -> type == Shape.class ? Shape.Circle.class : null);
        try {
            persister.importSchema("demo.Drawing");
            Event event = persister.getEvent("demo.Drawing");
            Drawing drawing = new Drawing();
            drawing.shape = new Shape.Circle();
            drawing.shapes.add(new Shape.Circle());
            ((Shape.Circle) drawing.shapes.get(0)).radius = 6;
            Drawing back = (Drawing) event.getObject(event.store(drawing));
            assertEquals(6, ((Shape.Circle) back.shapes.get(0)).radius);
        } finally {
            // Reset in finally so that a failed check does not leave the resolver in place for
            // other tests.
            persister.setInterfaceResolver(null);
        }
    }

    /**
     * The timeout turns a hang in the parallel store into a failure.
     */
    @Test(timeout = 20000)
    public void storesInParallelAndGeneratesIds() {
        Event event = persister.getEvent("demo.Ticket");
        Ticket[] tickets = new Ticket[10];
        for (int i = 0; i < tickets.length; i++) {
            tickets[i] = new Ticket();
            tickets[i].title = "t" + i;
        }
        // Stores ten tickets with 4 as the second argument. Each ticket's id field is then filled
        // in, and the loop reads every ticket back through it.
        event.parallelStore(tickets, 4);
        for (Ticket ticket : tickets) {
            Ticket back = (Ticket) event.getObject(ticket.id);
            assertEquals(ticket.title, back.title);
            assertEquals(ticket.id, back.id);
        }
        try {
            // The null at index 1 is refused, and the message counts from zero when it names it.
            event.parallelStore(new Ticket[] { tickets[0], null, tickets[1] }, 2);
            fail("a null object");
        } catch (XEPException ex) {
            assertEquals("Cannot store null object: object # 1 is null.", ex.getMessage());
        }
        Ticket one = new Ticket();
        one.title = "single";
        long id = event.store(one);
        // A single store also fills id with the same value that it returns.
        assertEquals(Long.valueOf(id), one.id);
        assertEquals("single", ((Ticket) event.getObject(id)).title);
    }

    @Test
    public void storesUpdatesAndDeletesByIdKeys() {
        Event event = persister.getEvent("demo.Account");
        Account a = new Account();
        a.number = "A-1";
        a.owner = "Ann";
        a.amount = 10;
        Account b = new Account();
        b.number = "B-2";
        b.owner = "Bob";
        event.store(new Object[] { a, b });
        // The key array holds the ID key values, here only the account number.
        Account back = (Account) event.getObject(new Object[] { "A-1" });
        assertEquals("A-1", back.number);
        assertEquals("Ann", back.owner);
        a.amount = 20;
        event.updateObject(new Object[] { "A-1" }, a);
        assertEquals(20, ((Account) event.getObject(new Object[] { "A-1" })).amount, 0);
        event.deleteObject(new Object[] { "B-2" });
        // A missing key yields null rather than an exception.
        assertNull(event.getObject(new Object[] { "B-2" }));
        try {
            // A plain Object is not a datatype value, so a key made of it is refused.
            event.getObject(new Object[] { new Object() });
            fail("an ID key that is not a datatype");
        } catch (XEPException ex) {
        }
    }

    @Test
    public void updatesAndDeletesById() {
        Event event = persister.getEvent("demo.Person");
        long id = event.store(person("Dan", 20));
        event.updateObject(id, person("Dan", 21));
        assertEquals(21, ((Person) event.getObject(id)).age);
        event.deleteObject(id);
        assertNull(event.getObject(id));
        try {
            // Negative ids and null objects raise XEPException, unlike a deleted id, which yields
            // null.
            event.getObject(-1);
            fail("a negative ID");
        } catch (XEPException ex) {
        }
        try {
            event.store((Object) null);
            fail("a null object");
        } catch (XEPException ex) {
        }
    }

    @Test
    public void rollsBackTransactions() {
        Event event = persister.getEvent("demo.Person");
        persister.startTransaction();
        long kept = event.store(person("Kept", 1));
        persister.startTransaction();
        long dropped = event.store(person("Dropped", 2));
        assertEquals(2, persister.getTransactionLevel());
        // rollback(1) undoes only the innermost level and drops the second store. commit then ends
        // the outer level, and the first store stays.
        persister.rollback(1);
        assertNull(event.getObject(dropped));
        persister.commit();
        assertEquals(0, persister.getTransactionLevel());
        assertEquals("Kept", ((Person) event.getObject(kept)).name);
        persister.startTransaction();
        long undone = event.store(person("Undone", 3));
        // rollback with no argument undoes the whole open transaction.
        persister.rollback();
        assertNull(event.getObject(undone));
    }

    @Test
    public void indexesSynchronouslyAndAsynchronously() {
        // In async mode, indexing can be stopped, restarted and waited on; the wait argument is
        // passed as given.
        Event async = persister.getEvent("demo.Ticket", Event.INDEX_MODE_ASYNC_ON);
        async.stopIndexing();
        async.startIndexing();
        async.waitForIndexing(1);
        Event sync = persister.getEvent("demo.Ticket", Event.INDEX_MODE_SYNC);
        Ticket ticket = new Ticket();
        ticket.title = "indexed";
        long id = sync.store(ticket);
        assertEquals("indexed", ((Ticket) sync.getObject(id)).title);
        try {
            // An event opened in sync mode refuses startIndexing.
            sync.startIndexing();
            fail("async indexing on a synchronous event");
        } catch (XEPException ex) {
        }
    }

    @Test
    public void callsFunctionsAndClassMethods() {
        Event event = persister.getEvent("demo.Ticket");
        Ticket ticket = new Ticket();
        ticket.title = "called";
        long id = event.store(ticket);
        // The id goes to server class methods as a string. %ExistsId returns 1 before %DeleteId
        // and 0 after.
        assertEquals(1, persister.callClassMethod("demo.Ticket", "%ExistsId", Long.toString(id)));
        persister.callVoidClassMethod("demo.Ticket", "%DeleteId", Long.toString(id));
        assertEquals(0, persister.callClassMethod("demo.Ticket", "%ExistsId", Long.toString(id)));
        // callFunction returns the routine's result as a string. For a class with nothing stored
        // it is expected to be "1".
        assertEquals("1", persister.callFunction("IsExtentEmpty", "%apiXEP", "demo.Nothing"));
        persister.callProcedure("cleanup", "%apiXTGlobals");
        try {
            // A missing routine surfaces as a RuntimeException whose message names the routine.
            persister.callFunction("Missing", "NoSuchRoutine");
            fail("a missing routine");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("NoSuchRoutine"));
        }
    }
}
