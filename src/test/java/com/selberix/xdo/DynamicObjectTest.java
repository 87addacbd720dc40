/*
 * Drives DynamicObject records over a JNI DatabaseConnection against a class whose schema an
 * EventPersister imported, then checks the same rows through the persister's Event view. Setup
 * imports demo.Sample before the connection opens; both stay open for every test and are closed in
 * reverse order afterwards. Properties are reached by name or by number, and the numbers used are
 * those the assertions prove. Within a test the flow is set, save or update, cleanup, then reopen
 * by id and compare.
 */
package com.selberix.xdo;

import static org.junit.Assert.*;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.PersisterFactory;

import demo.Sample;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dynamic objects of a class imported through XEP, in the same record layout as its events.
 */
public class DynamicObjectTest {

    /**
     * Shared by all tests so that the schema import runs once per class. The connection relies on
     * that import.
     */
    static EventPersister persister;
    static DatabaseConnection connection;

    @BeforeClass
    public static void connect() throws Exception {
        // createNew refuses classes the server does not hold, as the last test shows, so the
        // import must come first.
        persister = PersisterFactory.createPersister();
        persister.connect("XDO", "", "");
        persister.importSchema("demo.Sample");
        connection = DatabaseConnectionFactory.createJNIDatabaseConnection();
        connection.connect("XDO", "", "");
    }

    @AfterClass
    public static void close() throws Exception {
        connection.disconnect();
        persister.close();
    }

    @Test
    public void setsSavesOpensAndDeletes() throws Exception {
        DynamicObject object = connection.createNew("demo.Sample");
        object.set("count", 3);
        // 1L << 40 is 1,099,511,627,776, beyond the int range, so the long path is really
        // exercised.
        object.set("total", 1L << 40);
        object.set("ratio", 0.5);
        // The explicit cast picks the Integer overload; a bare null would match several set
        // overloads and not compile.
        object.set("maybeCount", (Integer) null);
        object.set("maybeTotal", Long.valueOf(9));
        object.set("maybeRatio", (Double) null);
        object.set("price", new BigDecimal("12.34"));
        object.set("label", "first");
        object.set("day", Date.valueOf("2024-01-31"));
        object.set("clock", Time.valueOf("10:20:30"));
        object.set("stamp", Timestamp.valueOf("2024-01-31 10:20:30.5"));
        object.save();
        // The id is kept before cleanup because it is the only way to reopen the row afterwards.
        String id = object.getId();
        object.cleanup();

        DynamicObject opened = connection.openId("demo.Sample", id);
        assertFalse(opened.isNull());
        assertEquals(3, opened.getInt("count"));
        assertEquals(1L << 40, opened.getLong("total"));
        assertEquals(0.5, opened.getDouble("ratio"), 0);
        // A null written through a wrapper setter comes back as null from the matching wrapper
        // getter, not as zero.
        assertNull(opened.getIntegerWrapper("maybeCount"));
        assertEquals(Long.valueOf(9), opened.getLongWrapper("maybeTotal"));
        assertNull(opened.getDoubleWrapper("maybeRatio"));
        assertEquals(new BigDecimal("12.34"), opened.getBigDecimal("price"));
        assertEquals("first", opened.getString("label"));
        assertEquals(Date.valueOf("2024-01-31"), opened.getDate("day"));
        // Compared through toString, which prints only hours, minutes and seconds, so any date
        // part carried in the value is ignored.
        assertEquals("10:20:30", opened.getTime("clock").toString());
        assertEquals(Timestamp.valueOf("2024-01-31 10:20:30.5"), opened.getTimestamp("stamp"));

        // Property numbers follow the class layout. label is 8, the reads below show that 1 is
        // count and 7 is price, and the event checks show that 9 is day and 11 is stamp.
        int label = opened.getPropertyNumber("label");
        assertEquals(8, label);
        assertEquals("first", opened.getString(label));
        assertEquals(3, opened.getInt(1));
        assertEquals(new BigDecimal("12.34"), opened.getBigDecimal(7));
        opened.set(label, "second");
        // A typed null set by number clears the value. The event read below sees null for price
        // and for day.
        opened.set(7, (BigDecimal) null);
        opened.set(9, (Date) null);
        opened.set(11, Timestamp.valueOf("2025-02-03 04:05:06.0"));
        opened.update();
        opened.cleanup();

        // Reads the same row as an XEP event, which shows that both views share one record layout.
        // The string id parses as the numeric event id.
        Sample event = (Sample) persister.getEvent("demo.Sample").getObject(Long.parseLong(id));
        assertEquals("second", event.label);
        assertNull(event.price);
        assertNull(event.day);
        assertEquals(Timestamp.valueOf("2025-02-03 04:05:06.0"), event.stamp);
        // clock was not touched by the update, so it must survive unchanged.
        assertEquals(Time.valueOf("10:20:30"), event.clock);

        // The two extra int arguments are passed as given; the reads that follow must match a
        // plain open.
        DynamicObject reopened = connection.openId("demo.Sample", id, 1, 5);
        assertEquals("second", reopened.getString("label"));
        assertNull(reopened.getBigDecimal("price"));
        assertNull(reopened.getDate(9));
        reopened.delete();
        // After delete, openId returns an object whose isNull is true instead of throwing.
        assertTrue(connection.openId("demo.Sample", id).isNull());
    }

    @Test
    public void opensEventsAndInserts() throws Exception {
        Event event = persister.getEvent("demo.Sample");
        Sample sample = new Sample();
        sample.label = "event";
        sample.count = 7;
        long id = event.store(sample);
        DynamicObject object = connection.openId("demo.Sample", Long.toString(id));
        assertEquals("event", object.getString("label"));
        assertEquals(7, object.getInt("count"));
        // insert writes the loaded values as a new row, so the object takes a fresh id and the
        // original row stays.
        object.insert();
        assertNotEquals(Long.toString(id), object.getId());
        assertEquals("event", ((Sample) event.getObject(Long.parseLong(object.getId()))).label);
        // The setters convert their arguments: int 2 into the double ratio, int 5 into the long
        // total, and int 6 into the string "6", as the event read shows.
        object.set("ratio", 2);
        object.set("total", 5);
        object.set("label", 6);
        object.update();
        Sample back = (Sample) event.getObject(Long.parseLong(object.getId()));
        assertEquals(2.0, back.ratio, 0);
        assertEquals(5, back.total);
        assertEquals("6", back.label);
    }

    @Test
    public void rollsBackTransactions() throws Exception {
        // The save inside the transaction is undone by rollback, and the level drops from 1 to 0.
        connection.startTransaction();
        DynamicObject object = connection.createNew("demo.Sample");
        object.set("label", "rolled back");
        object.save();
        assertEquals(1, connection.transactionLevel());
        connection.rollback();
        assertEquals(0, connection.transactionLevel());
        assertTrue(connection.openId("demo.Sample", object.getId()).isNull());
        connection.startTransaction();
        // insert gives the object a new id, which the check below reads again. This time the row
        // survives because the transaction is committed.
        object.insert();
        connection.commit();
        assertFalse(connection.openId("demo.Sample", object.getId()).isNull());

        // The level is passed as given. Only its round trip through the getter is checked, and
        // buildIndices only has to run without error.
        connection.setDefaultConcurrencyLevel(3);
        assertEquals(3, connection.getDefaultConcurrencyLevel());
        connection.buildIndices("demo.Sample");
    }

    @Test
    public void refusesUnknownClassesPropertiesAndNullPrimitives() throws Exception {
        try {
            connection.createNew("demo.Unknown");
            fail("an unknown class");
        } catch (XDOException ex) {
            // The error code pins the cause, not just the exception type.
            assertEquals(XDOException.CLASS_DOES_NOT_EXIST, ex.getErrorCode());
        }
        DynamicObject object = connection.createNew("demo.Sample");
        try {
            object.set("nothing", 1);
            fail("an unknown property");
        } catch (XDOException ex) {
        }
        try {
            // getInt on a null property raises XDONullValueException, since a primitive cannot
            // hold null.
            object.getInt("maybeCount");
            fail("a null read through a primitive getter");
        } catch (XDONullValueException ex) {
        }
        try {
            // This process never chose a thread-specific session type, so connecting through the
            // thread factory is refused.
            DatabaseConnectionFactory.createJNIThreadDatabaseConnection().connect("XDO", "", "");
            fail("a thread-specific connection in a non-thread-specific process");
        } catch (XDOException ex) {
        }
    }
}
