/*
 * Answers a small subset of SQL SELECT over a class's stored records: query matches the statement,
 * builds one case-insensitive row per extent record, runs each row through a fresh Parser for the
 * WHERE text, then sorts on the ORDER BY column and returns only the IDs.
 */
package standin;

import com.selberix.globals.GlobalsException;
import com.selberix.xep.internal.VList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Store.Conn;
import standin.Xep.ClassDef;

/**
 * Stand-in for the server's SQL: SELECT ... FROM [schema.]Table [WHERE cond] [ORDER BY %ID |
 * column [ASC|DESC]] over the records of a class's extent, giving the matching IDs. cond compares
 * a column or %ID with a literal or ? (=, <>, !=, <, <=, >, >=), joined by AND and OR with
 * parentheses; numbers compare as numbers. Columns are the class's datatype properties, by their
 * place in the record, and its ID-key properties, from the subscripts.
 */
final class Sql {

    /**
     * The select list is matched but never used, so the reply is always the matching IDs whatever
     * columns are named, unlike standard SQL, which returns the selected columns; only one table
     * and one ORDER BY column are accepted.
     */
    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*SELECT\\s+.+?\\s+FROM\\s+([\\w.%]+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+ORDER\\s+BY\\s+(%?\\w+)(?:\\s+(ASC|DESC))?)?\\s*;?\\s*");

    /**
     * Standard predicates such as NOT, LIKE, IN and IS NULL have no rule here, so a condition
     * using them raises an SQL error instead of being evaluated.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(-?[0-9]+(?:\\.[0-9]+)?)|(%?\\w+)|(<>|!=|<=|>=|[=<>()?]))");

    /** The IDs of the class's records that match, in the order asked for. */
    static List<String> query(Conn conn, String sql, List<Object> parameters) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches())
            throw new GlobalsException("SQL error: cannot parse " + sql);
        ClassDef def = table(conn, m.group(1));
        List<Map<String, Object>> rows = rows(conn, def);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (m.group(2) == null) {
                result.add(row);
                continue;
            }
            Parser parser = new Parser(m.group(2), row, parameters);
            boolean matches = parser.or();
            if (parser.position < parser.tokens.size())
                throw new GlobalsException("SQL error: unexpected " + parser.tokens.get(parser.position));
            if (matches) result.add(row);
        }
        if (m.group(3) != null) {
            String column = column(def, m.group(3));
            int sign = "DESC".equalsIgnoreCase(m.group(4)) ? -1 : 1;
            result.sort((a, b) -> sign * compare(a.get(column), b.get(column)));
        }
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> row : result) ids.add(Store.text(row.get("%ID")));
        return ids;
    }

    /** The class whose SQL table is named; a schema is its package with _ for . */
    static ClassDef table(Conn conn, String name) {
        int dot = name.lastIndexOf('.');
        String schema = dot < 0 ? null : name.substring(0, dot);
        String table = name.substring(dot + 1);
        for (ClassDef def : Xep.classes(conn).values()) {
            String pkg = def.name.lastIndexOf('.') < 0 ? "User" : def.name.substring(0, def.name.lastIndexOf('.'));
            if (def.compiled && def.sqlTable != null && def.sqlTable.equalsIgnoreCase(table)
                    && (schema == null || schema.equalsIgnoreCase(pkg.replace('.', '_'))))
                return def;
        }
        throw new GlobalsException("SQL error: table " + name + " not found");
    }

    static String column(ClassDef def, String name) {
        if (name.equalsIgnoreCase("%ID")) return "%ID";
        for (String property : def.properties.keySet())
            if (property.equalsIgnoreCase(name)) return property;
        throw new GlobalsException("SQL error: field " + name + " not found in " + def.sqlTable);
    }

    /** One row per record of the extent: %ID, ID-key properties, then the record's elements. */
    static List<Map<String, Object>> rows(Conn conn, ClassDef def) {
        List<String> keys = Xep.idKeys(conn, def);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, Object> record : Xep.extent(conn, def).entrySet()) {
            List<Object> key = record.getKey();
            if (key.size() != Math.max(keys.size(), 1) || (keys.isEmpty() && !(key.get(0) instanceof Long)))
                continue;
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String property : def.properties.keySet()) row.put(property, null);
            List<String> id = new ArrayList<>();
            for (Object part : key) id.add(Store.text(part));
            row.put("%ID", keys.isEmpty() ? key.get(0) : String.join("||", id));
            for (int i = 0; i < keys.size(); i++) row.put(keys.get(i), key.get(i));
            VList list = Natives.list(Store.bytes(record.getValue()));
            Iterator<String> properties = def.properties.keySet().iterator();
            while (properties.hasNext() && !list.atEnd()) {
                String property = properties.next();
                if (!keys.contains(property)) row.put(property, list.getObject());
            }
            rows.add(row);
        }
        return rows;
    }

    /** Numbers in numeric order before strings; null first. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        Object x = Store.subscript(Store.text(a)), y = Store.subscript(Store.text(b));
        return Store.SUBSCRIPT.compare(x, y);
    }

    /** Evaluates a WHERE condition against one row. */
    static final class Parser {
        final List<String> tokens = new ArrayList<>();
        final Map<String, Object> row;
        final List<Object> parameters;
        int position, parameter;

        Parser(String text, Map<String, Object> row, List<Object> parameters) {
            Matcher m = TOKEN.matcher(text);
            int end = 0;
            while (m.lookingAt()) {
                tokens.add(m.group().trim());
                end = m.end();
                m.region(end, text.length());
            }
            if (!text.substring(end).trim().isEmpty())
                throw new GlobalsException("SQL error: cannot parse " + text.substring(end));
            this.row = row;
            this.parameters = parameters;
        }

        String peek() {
            return position < tokens.size() ? tokens.get(position) : "";
        }

        String next() {
            if (position >= tokens.size()) throw new GlobalsException("SQL error: condition ends early");
            return tokens.get(position++);
        }

        boolean or() {
            boolean value = and();
            while (peek().equalsIgnoreCase("OR")) {
                next();
                value |= and();
            }
            return value;
        }

        boolean and() {
            boolean value = term();
            while (peek().equalsIgnoreCase("AND")) {
                next();
                value &= term();
            }
            return value;
        }

        boolean term() {
            if (peek().equals("(")) {
                next();
                boolean value = or();
                if (!next().equals(")")) throw new GlobalsException("SQL error: ) expected");
                return value;
            }
            String name = next();
            if (!row.containsKey(name))
                throw new GlobalsException("SQL error: field " + name + " not found");
            Object left = row.get(name);
            String op = next();
            Object right = value(next());
            if (left == null || right == null) return false;
            int c = compare(left, right);
            switch (op) {
                case "=": return c == 0;
                case "<>": case "!=": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                default: throw new GlobalsException("SQL error: operator expected, found " + op);
            }
        }

        Object value(String token) {
            if (token.equals("?")) {
                if (parameter >= parameters.size() || parameters.get(parameter) == null)
                    throw new GlobalsException("SQL error: parameter " + (parameter + 1) + " not bound");
                return parameters.get(parameter++);
            }
            if (token.startsWith("'")) return token.substring(1, token.length() - 1).replace("''", "'");
            if (token.matches("-?[0-9]+(\\.[0-9]+)?")) return new BigDecimal(token);
            throw new GlobalsException("SQL error: value expected, found " + token);
        }
    }
}
