package standin;

import com.selberix.xdo.XDOException;
import com.selberix.xdo.XDONullValueException;
import com.selberix.xep.internal.VList;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import standin.Store.Conn;
import standin.Xep.ClassDef;

/**
 * Stand-in for the server side of XDO: dynamic objects of the classes imported through XEP,
 * properties numbered from 1 in definition order, saved at ^global(id) or ^global(keys) in the
 * record layout of XEP events (each property that is not an ID key is one element, in order).
 * Dates, times, timestamps and decimals are kept as the text XEP writes for them.
 */
final class Xdo {

    /** An XDO connection: its own server connection and default concurrency level. */
    static final class Connection {
        final Conn conn = new Conn();
        int concurrency = 1;
    }

    /** A dynamic object: its class, its ID once saved or opened, and its property values. */
    static final class DynamicObject {
        Connection connection;
        ClassDef def;
        String id;
        boolean isNull;
        Object[] values;
    }

    static ClassDef classDef(Connection connection, String className) throws XDOException {
        ClassDef def = Xep.classes(connection.conn).get(className);
        if (def == null || !def.compiled)
            throw new XDOException("Class " + className + " does not exist", XDOException.CLASS_DOES_NOT_EXIST);
        return def;
    }

    static DynamicObject create(Connection connection, String className) throws XDOException {
        DynamicObject object = new DynamicObject();
        object.connection = connection;
        object.def = classDef(connection, className);
        object.values = new Object[object.def.properties.size()];
        return object;
    }

    /** Reads the record with the ID; an ID with no record gives an object that isNull. */
    static DynamicObject open(Connection connection, String className, String id) throws XDOException {
        DynamicObject object = create(connection, className);
        object.id = id;
        List<Object> key = Xep.id(id);
        Object record = Xep.extent(connection.conn, object.def).get(key);
        object.isNull = record == null;
        if (record == null) return object;
        List<String> keys = Xep.idKeys(connection.conn, object.def);
        VList list = Natives.list(Store.bytes(record));
        int i = 0;
        for (String property : object.def.properties.keySet()) {
            if (keys.contains(property)) object.values[i] = key.get(keys.indexOf(property));
            else if (!list.atEnd()) object.values[i] = list.getObject();
            i++;
        }
        return object;
    }

    /** Writes the object: under a new ID (or its ID keys) when insert, else under its ID. */
    static void write(DynamicObject object, boolean insert) throws XDOException {
        Conn conn = object.connection.conn;
        List<String> keys = Xep.idKeys(conn, object.def);
        VList list = new VList(true, "UTF8");
        List<Object> key = new ArrayList<>();
        int i = 0;
        for (String property : object.def.properties.keySet()) {
            if (keys.contains(property)) {
                if (object.values[i] == null) throw new XDOException("ID key " + property + " is null");
                key.add(Store.subscript(Store.text(object.values[i])));
            } else {
                list.append(object.values[i]);
            }
            i++;
        }
        TreeMap<List<Object>, Object> extent = Xep.extent(conn, object.def);
        if (!insert) {
            if (object.id == null) throw new XDOException("Object has no ID: save or insert it first");
            Store.store.put(conn, extent, Xep.id(object.id), list.copyData());
        } else if (keys.isEmpty()) {
            object.id = Long.toString(Xep.nextId(conn, extent, new ArrayList<>(), list.copyData()));
        } else {
            List<String> parts = new ArrayList<>();
            for (Object part : key) parts.add(Store.text(part));
            object.id = String.join("||", parts);
            Store.store.put(conn, extent, key, list.copyData());
        }
        object.isNull = false;
    }

    static int number(DynamicObject object, String propertyName) throws XDOException {
        int i = 1;
        for (String property : object.def.properties.keySet()) {
            if (property.equalsIgnoreCase(propertyName)) return i;
            i++;
        }
        throw new XDOException("Property " + propertyName + " does not exist in " + object.def.name);
    }

    static void check(DynamicObject object, int number) throws XDOException {
        if (number < 1 || number > object.values.length)
            throw new XDOException("Property number " + number + " does not exist in " + object.def.name);
    }

    static Object get(DynamicObject object, int number) throws XDOException {
        check(object, number);
        return object.values[number - 1];
    }

    static Number primitive(DynamicObject object, int number) throws XDOException, XDONullValueException {
        Object value = get(object, number);
        if (value == null) throw new XDONullValueException("Property " + number + " of " + object.def.name + " is null");
        return Store.number(value);
    }

    /** Stores the value as its property's type holds it, so that XEP reads what XDO saved. */
    static void set(DynamicObject object, int number, Object value) throws XDOException {
        check(object, number);
        String type = new ArrayList<>(object.def.properties.values()).get(number - 1);
        if (value != null && type.equals("%Library.Double"))
            value = Store.number(value).doubleValue();
        else if (value != null && (type.equals("%Library.Integer") || type.equals("%Library.BigInt") || type.equals("%Library.Boolean")))
            value = Store.number(value).longValue();
        else if (value != null && type.matches("%Library\\.(String|Numeric|Date|Time|TimeStamp)"))
            value = Store.text(value);
        object.values[number - 1] = value;
    }

    /** Fills the caller's scratch fields from text such as 2024-01-31, 10:20:30 or both with nanos. */
    static int fill(Object self, Object value, boolean date, boolean time) {
        if (value == null) return 0;
        String text = Store.text(value);
        if (date) {
            Timestamp ts = Timestamp.valueOf(time ? text : text + " 00:00:00");
            Natives.setField(self, "__dYear", Integer.parseInt(text.substring(0, 4)) - 1900);
            Natives.setField(self, "__dMonth", Integer.parseInt(text.substring(5, 7)) - 1);
            Natives.setField(self, "__dDate", Integer.parseInt(text.substring(8, 10)));
            if (time) {
                Natives.setField(self, "__tHour", Integer.parseInt(text.substring(11, 13)));
                Natives.setField(self, "__tMinute", Integer.parseInt(text.substring(14, 16)));
                Natives.setField(self, "__tSecond", Integer.parseInt(text.substring(17, 19)));
                Natives.setField(self, "__tNanos", ts.getNanos());
            }
        } else {
            Natives.setField(self, "__tHour", Integer.parseInt(text.substring(0, 2)));
            Natives.setField(self, "__tMinute", Integer.parseInt(text.substring(3, 5)));
            Natives.setField(self, "__tSecond", Integer.parseInt(text.substring(6, 8)));
        }
        return 1;
    }

    /** Fills the unscaled value and the exponent (minus the scale) of a decimal. */
    static int fillDecimal(Object self, Object value) {
        if (value == null) return 0;
        BigDecimal decimal = new BigDecimal(Store.text(value));
        Natives.setField(self, "__decUnscaledValue", decimal.unscaledValue().longValue());
        Natives.setField(self, "__decExponent", -decimal.scale());
        return 1;
    }

    static String date(int year, int month, int day) {
        return String.format("%04d-%02d-%02d", year + 1900, month + 1, day);
    }

    static String time(int hour, int minute, int second) {
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    static String timestamp(int year, int month, int day, int hour, int minute, int second, int nanos) {
        Timestamp ts = Timestamp.valueOf(date(year, month, day) + " " + time(hour, minute, second));
        ts.setNanos(nanos);
        return ts.toString();
    }
}
