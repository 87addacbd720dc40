/*
 * Runs the event-query API against the persister connected to namespace QUERY, first through JDBC
 * and then with the persister switched to its JNI query path. The class setup stores four tickets
 * and three accounts. The tests run in the order queriesAClassWithIdKeys, queriesOverJdbc,
 * queriesOverJni, refusesWhatIsNotAQuery, and they update and delete rows through open queries. So
 * the titles each later test expects depend on the edits made before it.
 */
package com.selberix.xep;

import static org.junit.Assert.*;

import demo.Account;
import demo.Badge;
import demo.Ticket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Event queries over JDBC and, with useJNIQuery(true), over the query natives.
 * The tests run in name order, each on the records the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QueryTest {

    /**
     * Shared by every test; set once in connect and closed in close.
     */
    static EventPersister persister;

    @BeforeClass
    public static void connect() {
        persister = PersisterFactory.createPersister();
        persister.connect("QUERY", "", "");
        persister.importSchema(new String[] { "demo.Ticket", "demo.Account" });
        Event tickets = persister.getEvent("demo.Ticket");
        // Titles are stored out of alphabetical order, so a query without ORDER BY (delta, alpha,
        // charlie, bravo) gives a different list from a sorted one. The server generates the IDs,
        // and queriesOverJdbc expects charlie, the third stored, to have ID 3.
        for (String title : new String[] { "delta", "alpha", "charlie", "bravo" }) {
            Ticket ticket = new Ticket();
            ticket.title = title;
            tickets.store(ticket);
        }
        Event accounts = persister.getEvent("demo.Account");
        for (int i = 1; i <= 3; i++) {
            Account account = new Account();
            account.number = "N" + i;
            // Gives N1 Ann 100, N2 Bob 200 and N3 Ann 300; of these only N3 meets owner Ann and
            // amount >= 150 in queriesAClassWithIdKeys.
            account.owner = i == 2 ? "Bob" : "Ann";
            account.amount = i * 100;
            accounts.store(account);
        }
    }

    @AfterClass
    public static void close() {
        persister.close();
    }

    /**
     * Keeps list order, so comparing its result with an expected list also checks the order of the
     * rows.
     */
    static List<String> titles(List<Ticket> tickets) {
        List<String> titles = new ArrayList<String>();
        for (Ticket ticket : tickets)
            titles.add(ticket.title);
        return titles;
    }

    @Test
    public void queriesOverJdbc() {
        Event event = persister.getEvent("demo.Ticket");
        EventQuery<Ticket> all = event.createQuery("SELECT * FROM demo.Ticket");
        all.execute();
        // Without ORDER BY the test expects the rows in the order they were stored.
        assertEquals(Arrays.asList("delta", "alpha", "charlie", "bravo"), titles(all.getAll()));
        all.close();

        // With 'alpha' and 'charlie' bound, delta and bravo pass title <> 'charlie', and charlie
        // passes only through %ID = 3. DESC then gives delta, charlie, bravo.
        EventQuery<Ticket> query = event.createQuery("SELECT * FROM Ticket WHERE title > ? AND (title <> ? OR %ID = ?) ORDER BY title DESC");
        query.setParameter(1, "alpha");
        query.setParameter(2, "charlie");
        query.setParameter(3, 3);
        query.execute();
        Ticket first = query.getNext(null);
        assertEquals("delta", first.title);
        first.title = "echo";
        // updateCurrent writes the changed object back to the row getNext last returned, so delta
        // becomes echo; deleteCurrent below removes charlie the same way.
        query.updateCurrent(first);
        assertEquals("charlie", query.getNext(null).title);
        query.deleteCurrent();
        List<String> rest = new ArrayList<String>();
        // The iterator carries on from the cursor after the two getNext calls, so only bravo is
        // left.
        for (EventQueryIterator<Ticket> it = query.getIterator(); it.hasNext();)
            rest.add(it.next().title);
        assertEquals(Arrays.asList("bravo"), rest);
        query.close();

        EventQuery<Ticket> check = event.createQuery("SELECT * FROM Ticket ORDER BY title");
        check.setFetchLevel(Event.FETCH_LEVEL_DATATYPES_ONLY);
        check.execute();
        EventQueryIterator<Ticket> it = check.getIterator();
        // Calling hasNext twice must not consume a row, or next would not give alpha.
        assertTrue(it.hasNext() && it.hasNext());
        assertEquals("alpha", it.next().title);
        // getAll returns only the rows after the one the iterator took, here bravo and echo of
        // alpha, bravo, echo.
        assertEquals(Arrays.asList("bravo", "echo"), titles(check.getAll()));
        check.close();
        // A closed query must refuse to execute again.
        try {
            check.execute();
            fail("use after close");
        } catch (XEPException ex) {
        }
    }

    @Test
    public void queriesAClassWithIdKeys() {
        Event event = persister.getEvent("demo.Account");
        EventQuery<Account> query = event.createQuery("SELECT * FROM demo.Account WHERE owner = ? AND amount >= ?");
        query.setParameter(1, "Ann");
        query.setParameter(2, 150);
        query.execute();
        Account account = query.getNext(null);
        assertEquals("N3", account.number);
        account.amount = 1;
        query.updateCurrent(account);
        // Only N3 matched, so the cursor is exhausted after the update.
        assertNull(query.getNext(null));
        // Reading N3 back by its ID key array shows that updateCurrent stored amount 1; the delta
        // 0 compares the double exactly.
        assertEquals(1, ((Account) event.getObject(new Object[] { "N3" })).amount, 0);
        query.close();

        // The field holder_name is queried below as holdername, the form normalizeName gives it by
        // dropping underscores.
        persister.importSchema("demo.Badge");
        // The record is stored on an event fetched with INDEX_MODE_SYNC, and the query right after
        // the store expects to find it.
        Event badges = persister.getEvent("demo.Badge", Event.INDEX_MODE_SYNC);
        Badge badge = new Badge();
        badge.badge_no = "B1";
        badge.holder_name = "Kim";
        badges.store(badge);
        EventQuery<Badge> byHolder = badges.createQuery("SELECT * FROM demo.Badge WHERE holdername = ?");
        byHolder.setParameter(1, "Kim");
        byHolder.execute();
        assertEquals("B1", byHolder.getNext(null).badge_no);
        byHolder.close();
    }

    @Test
    public void refusesWhatIsNotAQuery() {
        Event event = persister.getEvent("demo.Ticket");
        try {
            // createQuery accepts only SELECT statements.
            event.createQuery("DELETE FROM Ticket");
            fail("not a SELECT");
        } catch (XEPException ex) {
        }
        EventQuery<Ticket> query = event.createQuery("SELECT * FROM Ticket WHERE title = ?");
        try {
            // This query is never executed. So getNext, updateCurrent with no current row, index 0
            // and execute with its one marker unbound must each throw XEPException.
            query.getNext(null);
            fail("getNext before execute");
        } catch (XEPException ex) {
        }
        try {
            query.updateCurrent(new Ticket());
            fail("no current object");
        } catch (XEPException ex) {
        }
        try {
            query.setParameter(0, "x");
            fail("parameter index 0");
        } catch (XEPException ex) {
        }
        try {
            query.execute();
            fail("an unbound parameter");
        } catch (XEPException ex) {
        }
        query.close();
    }

    @Test
    public void queriesOverJni() {
        // Switches later createQuery calls on this persister to the JNI path, which the instanceof
        // check confirms. The finally block switches back, so refusesWhatIsNotAQuery runs over
        // JDBC even when an assertion here fails.
        persister.useJNIQuery(true);
        try {
            Event event = persister.getEvent("demo.Ticket");
            // After queriesOverJdbc the titles are alpha, bravo and echo, so title < 'd' gives
            // alpha, then bravo.
            EventQuery<Ticket> query = event.createQuery("SELECT * FROM demo.Ticket WHERE title < ? ORDER BY title");
            assertTrue(query instanceof LocalQuery);
            query.setParameter(1, "d");
            query.execute();
            Ticket first = query.getNext(null);
            assertEquals("alpha", first.title);
            first.title = "apple";
            query.updateCurrent(first);
            assertEquals("bravo", query.getNext(null).title);
            query.deleteCurrent();
            assertNull(query.getNext(null));
            // Re-executing with a new binding reruns the query; with 'b' only apple, the renamed
            // alpha, lies below it.
            query.setParameter(1, "b");
            query.execute();
            assertEquals("apple", query.getNext(null).title);
            assertNull(query.getNext(null));
            query.close();

            EventQuery<Ticket> check = event.createQuery("SELECT * FROM Ticket");
            check.execute();
            // containsAll is used because the query has no ORDER BY; apple and echo are the two
            // tickets left.
            assertTrue(titles(check.getAll()).containsAll(Arrays.asList("apple", "echo")));
            check.close();
            EventQuery<Ticket> unbound = event.createQuery("SELECT * FROM Ticket WHERE title = ?");
            try {
                unbound.setParameter(0, "x");
                fail("parameter index 0");
            } catch (XEPException ex) {
            }
            // Index 2 is accepted though the statement has one marker, yet execute still fails
            // because marker 1 stays unbound.
            unbound.setParameter(2, "x");
            try {
                unbound.execute();
                fail("an unbound parameter");
            } catch (XEPException ex) {
            }
        } finally {
            persister.useJNIQuery(false);
        }
    }
}
