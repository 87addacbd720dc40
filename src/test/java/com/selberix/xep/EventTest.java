package com.selberix.xep;

import static org.junit.Assert.*;

import demo.Account;
import demo.Address;
import demo.Person;
import demo.Ticket;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs X2, X3, X4, X7, X8, X9 and X10 on a local EventPersister.
 */
public class EventTest {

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
        p.scores = new int[300];
        p.scores[299] = 7;
        p.grid = new String[][] { { "a", "b" }, { "c" } };
        p.tags.addAll(Arrays.asList("x", "y"));
        p.lucky.add(3);
        p.places.put("work", new Address("Bergen", 5000));
        p.token = new java.util.UUID(1, 2);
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

        long[] ids = event.store(new Object[] { person("Bob", 40), person("Cy", 50) });
        assertEquals("Cy", ((Person) event.getObject(ids[1])).name);
    }
}
