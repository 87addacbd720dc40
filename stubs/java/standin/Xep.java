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
                if (def == null) return "Class " + args[0] + " not loaded";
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
                if (def == null || !def.compiled) return "-1,Class " + args[0] + " does not exist";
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
                kill(conn, extent(conn, compiled(conn, Store.text(args[0]))), new ArrayList<>());
                return "";
            case "DeleteClass": {
                ClassDef def = compiled(conn, Store.text(args[0]));
                kill(conn, extent(conn, def), new ArrayList<>());
                classes(conn).remove(def.name);
                return "";
            }
            case "DeleteObject":
                kill(conn, extent(conn, compiled(conn, Store.text(args[0]))), id(Store.text(args[1])));
                return "";
            case "UpdateObject":
                store.put(conn, extent(conn, compiled(conn, Store.text(args[0]))), id(Store.text(args[1])), Store.bytes(args[2]));
                return "";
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

    /** Removes a node and everything below it. */
    static void kill(Conn conn, TreeMap<List<Object>, Object> data, List<Object> key) {
        for (List<Object> k : new ArrayList<>(data.keySet()))
            if (k.size() >= key.size() && k.subList(0, key.size()).equals(key))
                Store.store.put(conn, data, k, null);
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

    /** Answers a frame of xep.internal.Util: a 14-byte header, then its payload. */
    static byte[] frame(Conn conn, byte[] frame) {
        throw new GlobalsException("XEP frame " + frame[0] + " not supported");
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
                kill(conn, extent, key);
                return existed ? 1 : 0;
            }
            default:
                throw new GlobalsException("<METHOD DOES NOT EXIST> " + method + "," + className);
        }
    }
}
