/*
 * Checks TypeMap's static helpers on the small nested classes below. The tests cover name
 * normalization, which classes count as datatypes, property type names, array measurement, which
 * classes may be events, and the TypeInfo tree built from FieldInfo.
 */
package com.selberix.xep.internal;

import static org.junit.Assert.*;

import com.selberix.globals.internal.isc.TypeInfo;
import com.selberix.globals.internal.isc.Types;
import com.selberix.xep.XEPException;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TypeMapTest {

    static class Part { int size; }
    /**
     * Whole has one field of each kind checked below: a string, a two-dimensional primitive array,
     * an array of a generic list and an embedded object.
     */
    static class Whole { String name; long[][] grid; List<String>[] tags; Part part; }
    /**
     * Holds a field of its own type, which isEvent refuses.
     */
    static class Loop { Loop next; }

    @Test
    public void mapsNamesAndDatatypes() {
        // Both $ and _ are dropped, so com.a.Outer$first_name becomes com.a.Outerfirstname.
        assertEquals("com.a.Outerfirstname", TypeMap.normalizeName("com.a.Outer$first_name"));
        assertTrue(TypeMap.isDatatype(String.class));
        assertTrue(TypeMap.isDatatype(int.class));
        assertTrue(TypeMap.isDatatype(java.sql.Timestamp.class));
        assertTrue(TypeMap.isDatatype(BigDecimal.class));
        assertFalse(TypeMap.isDatatype(Part.class));
        // For the nested Part the top-level class is the enclosing test class.
        assertEquals(TypeMapTest.class, TypeMap.getTopLevelClass(Part.class));
    }

    @Test
    public void mapsPropertyTypesAndCollectsEmbeddedClasses() throws Exception {
        Set<Class> embedded = new HashSet<Class>();
        // The string and the long[][] map to library types without adding to the set; only the
        // part field adds its class, named by normalizeName.
        assertEquals("%Library.String", cosType(Whole.class.getDeclaredField("name"), embedded));
        assertEquals("%Library.List", cosType(Whole.class.getDeclaredField("grid"), embedded));
        assertEquals(TypeMap.normalizeName(Part.class.getName()), cosType(Whole.class.getDeclaredField("part"), embedded));
        assertEquals(1, embedded.size());
        assertTrue(embedded.contains(Part.class));
    }

    private static String cosType(Field field, Set<Class> embedded) {
        return TypeMap.getCOSType(field, field.getType(), null, embedded, false);
    }

    @Test
    public void measuresArrays() throws Exception {
        assertEquals(2, TypeMap.getArrayDimension(long[][].class));
        assertEquals(long.class, TypeMap.getArrayType(long[][].class));
        assertEquals(0, TypeMap.getArrayDimension(String.class));
        // For List<String>[] the dimension is counted on the generic type, and the element type
        // stays the parameterized List.
        java.lang.reflect.Type tags = Whole.class.getDeclaredField("tags").getGenericType();
        assertEquals(1, TypeMap.getParameterizedArrayDimension(tags));
        assertEquals(List.class, ((java.lang.reflect.ParameterizedType) TypeMap.getParameterizedArrayType(tags)).getRawType());
    }

    @Test
    public void refusesEventsThatAreNotObjectsOrEmbedThemselves() {
        // Each call gets a fresh deque; a String, an array, an interface and a class that embeds
        // itself must each throw XEPException.
        assertTrue(TypeMap.isEvent(Whole.class, new ArrayDeque<Class<?>>()));
        for (Class type : new Class[] { String.class, int[].class, Runnable.class, Loop.class }) {
            try {
                TypeMap.isEvent(type, new ArrayDeque<Class>());
                fail(type.getName());
            } catch (XEPException ex) {
            }
        }
    }

    @Test
    public void describesFieldsWithTypeCodes() {
        // The test expects fields in declaration order, so index 3 is part, whose own fields hold
        // Part's int size.
        FieldInfo[] fields = FieldInfo.getFieldInfo(null, Whole.class, true);
        TypeInfo info = TypeMap.getTypeInfo(fields, Whole.class);
        assertEquals(Types.TYPE_OBJECT, info.typeCode);
        assertEquals("name", info.fields[0].name);
        assertEquals(Types.TYPE_STRING, info.fields[0].typeCode);
        assertEquals(Types.TYPE_LONG_ARRAY, info.fields[1].typeCode);
        // arrayDimensions keeps the 2 of long[][] beside the array type code.
        assertEquals(2, info.fields[1].arrayDimensions);
        assertEquals(Types.TYPE_LIST_ARRAY, info.fields[2].typeCode);
        assertEquals(Types.TYPE_OBJECT, info.fields[3].typeCode);
        assertEquals(Types.TYPE_INT, info.fields[3].fields[0].typeCode);
    }
}
