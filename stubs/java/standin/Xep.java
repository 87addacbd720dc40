/*
 * Answers XEP frames and %apiXEP calls from the in-memory Store rather than from a server. Class
 * definitions are parsed from XML and kept per namespace. Compiling a class assigns its global:
 * the global of a parent class if there is one, otherwise the class name without dots followed by
 * D. Records are stored under ^global(id) or ^global(keys), and the ID counter sits at the
 * global's root node.
 */
package standin;

import com.selberix.globals.GlobalsException;
import com.selberix.xep.internal.VList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.Store.Conn;

/**
 * Stand-in for the server's %apiXEP routines and the classes they import: class definitions are
 * the XML that com.selberix.util.XMLClassGenerator writes; a compiled class keeps its records in
 * its global, ^global(id) or ^global(key1,..), with the ID counter in ^global itself.
 */
@SuppressWarnings("unchecked")
final class Xep {

    /** A class definition as imported: its properties in definition order, keys and indices. */
    static final class ClassDef {
        String name, sqlTable, supers = "", timestamp = "", flags = "1", global;
        boolean isFinal, compiled;
        final Map<String, String> properties = new LinkedHashMap<>();
        final List<String> idKeys = new ArrayList<>();
        int indexCount;
    }

    /** Class definitions per namespace, by class name. */
    static final Map<String, Map<String, ClassDef>> classes = new HashMap<>();

    static Map<String, ClassDef> classes(Conn conn) {
        return classes.computeIfAbsent(conn.namespace, k -> new HashMap<>());
    }

    static ClassDef compiled(Conn conn, String className) {
        ClassDef def = classes(conn).get(className);
        if (def == null || !def.compiled)
            throw new GlobalsException("<CLASS DOES NOT EXIST> " + className);
        return def;
    }

    static TreeMap<List<Object>, Object> extent(Conn conn, ClassDef def) {
        return Store.store.global(conn.namespace, def.global);
    }

    static Object call(Conn conn, String function, Object[] args) {
        Store store = Store.store;
        switch (function) {
            case "Handshake":
                return Store.text(args[0]) + ":1:UTF8";
            case "LoadClass": {
                StringBuilder text = new StringBuilder();
                for (Object part : args) text.append(Store.text(part));
                ClassDef def = parse(text.toString());
                ClassDef old = classes(conn).get(def.name);
                def.global = old != null ? old.global : null;
                classes(conn).put(def.name, def);
                return "";
            }
            case "Compile": {
                ClassDef def = classes(conn).get(Store.text(args[0]));
                if (def == null) return "Class " + Store.text(args[0]) + " not loaded";
                // A subclass keeps its records in the global of the class it extends.
                for (String name : def.supers.split(",")) {
                    ClassDef parent = classes(conn).get(name);
                    if (def.global == null && parent != null && parent != def) def.global = parent.global;
                }
                if (def.global == null) def.global = def.name.replace(".", "") + "D";
                def.compiled = true;
                return "";
            }
            case "GetMetaData": {
                ClassDef def = classes(conn).get(Store.text(args[0]));
                if (def == null || !def.compiled) return "-1,Class " + Store.text(args[0]) + " does not exist";
                StringBuilder reply = new StringBuilder(def.timestamp + "," + def.flags + ",^" + def.global + ","
                        + (def.isFinal ? "1" : "0") + "," + def.indexCount + ","
                        + (idKeys(conn, def).isEmpty() ? "%%" : String.join(":", idKeys(conn, def))));
                for (Map.Entry<String, String> property : def.properties.entrySet())
                    reply.append(',').append(property.getKey()).append(',').append(property.getValue());
                return reply.toString();
            }
            case "CompareTimestamp": {
                ClassDef def = classes(conn).get(Store.text(args[0]));
                if (def == null || !def.compiled) return "false";
                return def.timestamp.equals(Store.text(args[1])) ? "true" : "recompiled";
            }
            case "IsExtentEmpty": {
                ClassDef def = classes(conn).get(Store.text(args[0]));
                return def == null || def.global == null || extent(conn, def).isEmpty() ? "1" : "0";
            }
            case "CleanUpExtent":
            case "DeleteExtent":
                store.killTree(conn, extent(conn, compiled(conn, Store.text(args[0]))), new ArrayList<>());
                return "";
            case "DeleteClass": {
                ClassDef def = compiled(conn, Store.text(args[0]));
                store.killTree(conn, extent(conn, def), new ArrayList<>());
                classes(conn).remove(def.name);
                return "";
            }
            case "DeleteObject":
                store.killTree(conn, extent(conn, compiled(conn, Store.text(args[0]))), id(Store.text(args[1])));
                return "";
            case "UpdateObject": {
                ClassDef def = compiled(conn, Store.text(args[0]));
                List<Object> key = id(Store.text(args[1]));
                // A subclass level lives below the root's record, under its simple class name.
                for (String name : def.supers.split(",")) {
                    ClassDef parent = classes(conn).get(name);
                    if (parent != null && parent != def) {
                        key.add(def.name.substring(def.name.lastIndexOf('.') + 1));
                        break;
                    }
                }
                store.put(conn, extent(conn, def), key, Store.bytes(args[2]));
                return "";
            }
            case "InsertObjectNoId": {
                TreeMap<List<Object>, Object> extent = extent(conn, compiled(conn, Store.text(args[0])));
                return (int) nextId(conn, extent, new ArrayList<>(), Store.bytes(args[1]));
            }
            case "InsertObject": {
                VList ids = Natives.list(Store.bytes(args[1]));
                List<Object> key = new ArrayList<>();
                while (!ids.atEnd()) key.add(Store.subscript(Store.text(ids.getObject())));
                store.put(conn, extent(conn, compiled(conn, Store.text(args[0]))), key, Store.bytes(args[2]));
                return "";
            }
            case "StartIndexing":
            case "StopIndexing":
                compiled(conn, Store.text(args[0]));
                return "";
            case "WaitForIndexing":
                compiled(conn, Store.text(args[0]));
                return "1";
            default:
                throw new GlobalsException("<NOLINE> " + function + "^%apiXEP");
        }
    }

    /** The class's ID keys: its own, or those it inherits from the first of its supers that has any. */
    static List<String> idKeys(Conn conn, ClassDef def) {
        for (String name : def.supers.split(",")) {
            ClassDef parent = classes(conn).get(name);
            if (def.idKeys.isEmpty() && parent != null && parent != def) return idKeys(conn, parent);
        }
        return def.idKeys;
    }

    /** Takes the next ID from the counter at key and stores data under it. */
    static long nextId(Conn conn, TreeMap<List<Object>, Object> data, List<Object> key, Object value) {
        Object counter = data.get(key);
        long id = (counter == null ? 0 : Store.number(counter).longValue()) + 1;
        Store.store.put(conn, data, new ArrayList<>(key), id);
        List<Object> record = new ArrayList<>(key);
        record.add(id);
        Store.store.put(conn, data, record, value);
        return id;
    }

    /** "5" or "k1||k2" as subscripts. */
    static List<Object> id(String id) {
        List<Object> key = new ArrayList<>();
        for (String part : id.split("\\|\\|")) key.add(Store.subscript(part));
        return key;
    }

    static ClassDef parse(String text) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            ClassDef def = new ClassDef();
            def.name = root.getAttribute("name");
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (!(children.item(i) instanceof Element)) continue;
                Element e = (Element) children.item(i);
                switch (e.getTagName()) {
                    case "SqlTableName": def.sqlTable = e.getTextContent(); break;
                    case "Super": def.supers = e.getTextContent(); break;
                    case "Final": def.isFinal = e.getTextContent().equals("1"); break;
                    case "Parameter":
                        if (e.getAttribute("name").equals("IMPORTTIMESTAMP")) def.timestamp = e.getAttribute("value");
                        if (e.getAttribute("name").equals("IMPORTFLAGS")) def.flags = e.getAttribute("value");
                        break;
                    case "Property": def.properties.put(e.getAttribute("name"), e.getAttribute("type")); break;
                    case "Index":
                        if (e.getAttribute("idkey").equals("1")) {
                            for (String property : e.getAttribute("properties").split(",")) def.idKeys.add(property);
                        } else {
                            def.indexCount++;
                        }
                        break;
                    default:
                }
            }
            return def;
        } catch (Exception ex) {
            throw new GlobalsException("Invalid class definition: " + ex.getMessage());
        }
    }

    /** The %apiXEP functions by the number that xep.internal.Util gives each in a frame of code 70. */
    static final String[] FUNCTIONS = { null, "Handshake", "GetMetaData", "CompareTimestamp", "LoadClass", "Compile",
        "DeleteClass", "DeleteObject", "UpdateObject", "DeleteExtent", "IsExtentEmpty", "CleanUpExtent",
        "StartIndexing", "StopIndexing", "WaitForIndexing", "InsertObjectNoId", "InsertObject" };

    /**
     * Answers a frame of xep.internal.Util: a 14-byte header (the length, two numbers, a marker and
     * the function code), then its payload. Results go back as a one-element list, records as
     * their bytes, and nothing for an undefined record.
     */
    static byte[] frame(Conn conn, byte[] frame) {
        int total = int4(frame, 0), one = int4(frame, 4), two = int4(frame, 8);
        byte[] payload = java.util.Arrays.copyOfRange(frame, 14, frame.length);
        Store store = Store.store;
        switch (frame[13]) {
            case 83:
            case 73: {
                Object[] ref = reference(conn, new String(payload, 0, one, StandardCharsets.UTF_8));
                byte[] data = java.util.Arrays.copyOfRange(payload, one, total);
                TreeMap<List<Object>, Object> global = (TreeMap<List<Object>, Object>) ref[0];
                List<Object> key = (List<Object>) ref[1];
                if (frame[13] == 83 && key.isEmpty()) nextId(conn, global, key, data);
                else store.put(conn, global, key, data);
                return new byte[0];
            }
            case 79:
            case 69: {
                Object[] ref = reference(conn, new String(payload, 0, one, StandardCharsets.UTF_8));
                Object value = ((TreeMap<List<Object>, Object>) ref[0]).get(ref[1]);
                if (frame[13] == 69) return (value == null ? "0" : "1").getBytes(StandardCharsets.UTF_8);
                return value == null ? new byte[0] : Store.bytes(value);
            }
            case 70: {
                Object[] args = parameters(payload, 0, true);
                if (one < 1 || one >= FUNCTIONS.length) throw new GlobalsException("Unknown XEP function " + one);
                return result(Store.text(call(conn, FUNCTIONS[one], args)));
            }
            case 77: {
                VList list = Natives.list(payload);
                String first = Store.text(list.getObject()), second = Store.text(list.getObject());
                Object[] args = parameters(list.copyData(), 2, false);
                if (one == 2 || one == 3) return result(classMethod(conn, first, second, args));
                return result(Routines.call(conn, first, second, args, false));
            }
            case 66: {
                Object[] ref = reference(conn, new String(payload, 0, one, StandardCharsets.UTF_8));
                long first = 0, last = 0;
                for (int at = one, i = 0; i < two; i++) {
                    int length = int4(payload, at);
                    last = nextId(conn, (TreeMap<List<Object>, Object>) ref[0], (List<Object>) ref[1],
                            java.util.Arrays.copyOfRange(payload, at + 4, at + 4 + length));
                    if (i == 0) first = last;
                    at += 4 + length;
                }
                VList reply = new VList(true, "UTF8");
                reply.append(first);
                reply.append(last);
                return reply.copyData();
            }
            default:
                throw new GlobalsException("XEP frame " + frame[13] + " not supported");
        }
    }

    static int int4(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
    }

    /** A count, then that many values, after skip leading elements; strings as bytes when raw. */
    static Object[] parameters(byte[] bytes, int skip, boolean raw) {
        VList values = Natives.list(bytes), copies = Natives.list(bytes);
        for (int i = 0; i < skip; i++) {
            values.getBytes();
            copies.getBytes();
        }
        copies.getBytes();
        Object[] args = new Object[(int) Store.number(values.getObject()).longValue()];
        for (int i = 0; i < args.length; i++) {
            Object value = values.getObject();
            byte[] copy = copies.getBytes();
            args[i] = raw && value instanceof String ? copy : value;
        }
        return args;
    }

    static byte[] result(Object value) {
        VList reply = new VList(true, "UTF8");
        reply.append(value);
        return reply.copyData();
    }

    /** The global and subscripts of a reference such as ^name, ^name(5) or ^name("a","b"). */
    static Object[] reference(Conn conn, String ref) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\^([^(]+)(?:\\((.*)\\))?").matcher(ref);
        if (!m.matches()) throw new GlobalsException("Invalid global reference " + ref);
        List<Object> key = new ArrayList<>();
        if (m.group(2) != null) {
            java.util.regex.Matcher sub = java.util.regex.Pattern.compile("\"((?:[^\"]|\"\")*)\"|([^,]+)").matcher(m.group(2));
            while (sub.find())
                key.add(Store.subscript(sub.group(1) != null ? sub.group(1).replace("\"\"", "\"") : sub.group(2)));
        }
        return new Object[] { Store.store.global(conn.namespace, Store.globalName(m.group(1))), key };
    }

    /** %ExistsId(id) and %DeleteId(id) of every class the stand-in holds. */
    static Object classMethod(Conn conn, String className, String method, Object[] args) {
        ClassDef def = classes(conn).get(className);
        if (def == null || !def.compiled)
            throw new GlobalsException("<CLASS DOES NOT EXIST> " + className);
        TreeMap<List<Object>, Object> extent = extent(conn, def);
        List<Object> key = id(Store.text(args[0]));
        switch (method) {
            case "%ExistsId":
                return extent.containsKey(key) ? 1 : 0;
            case "%DeleteId": {
                boolean existed = extent.containsKey(key);
                Store.store.killTree(conn, extent, key);
                return existed ? 1 : 0;
            }
            default:
                throw new GlobalsException("<METHOD DOES NOT EXIST> " + method + "," + className);
        }
    }
}
