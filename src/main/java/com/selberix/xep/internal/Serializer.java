/*
 * Converts a Java object's fields, read by reflection, into VList values so they can be stored
 * through Event.setData. writeObject walks the ClassInfo field descriptors in order and sends each
 * field, by its type code and array dimension, to an append helper. Nested objects, collections,
 * maps and arrays of up to five dimensions become nested VLists, taken from the persister's pool
 * and handed back once appended. For non-flat classes, each superclass level is written and stored
 * as its own record before the subclass's own fields are written. Referenced non-embedded objects
 * are stored as separate records and replaced by their joined id values. Serialized values go
 * through one static stream pair under a lock.
 */
package com.selberix.xep.internal;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members and keeps no per-call state apart from the shared serialization
 * buffer.
 */
public final class Serializer {

    /**
     * Shared by every caller, so appendSerialized locks on this buffer before it touches either
     * stream.
     */
    private static ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
    /**
     * Wraps byteOutputStream, so whatever it writes lands in that buffer.
     */
    private static ObjectOutputStream objectOutputStream;

    static {
        // Built once, when the class loads, on top of the shared byte buffer.
        try {
            objectOutputStream = new ObjectOutputStream(byteOutputStream);
        } catch (Exception ex) {
        }
    }

    /**
     * Takes a list from the persister's pool and returns it filled; the caller owns the returned
     * list and must recycle it.
     */
    public static VList writeObject(Event event, EventPersister persister, Object object, ClassInfo classInfo) {
        VList vList = persister.getList();
        writeObject(event, persister, object, classInfo, vList);
        return vList;
    }

    /**
     * Writes one superclass level as its own record and returns its list to the pool; it is called
     * only from writeObject.
     */
    private static void writeObjectSubclass(Event event, EventPersister persister, Object object, ClassInfo classInfo) {
        VList vList = persister.getList();
        writeObject(event, persister, object, classInfo, vList);

        // Stays null when the class has no id keys, and writeSubclass then gets null id values.
        Object[] idValues = null;
        if (classInfo.idKeys != null) {
            idValues = TypeMap.getIdValues(object, classInfo, true);
        }
        // The bytes are copied out first because the list goes back to the pool on the next line.
        writeSubclass(classInfo, event, vList.copyData(), idValues);
        persister.recycleList(vList);
    }

    // --------------------------------- POJO Writing ---------------------------------
    // Type codes: 0-7 primitives, 8-22 strings, wrappers, dates, decimals and enums,
    // 23 object, 25 serializable, 26 list, 27 set, 28 map
    public static void writeObject(Event event, EventPersister persister, Object object, ClassInfo classInfo, VList vList) {

        // For flat classes this whole block is skipped, so no inheritance path is written and
        // superclass levels are not stored separately.
        if (classInfo.flat == false) {

            Class superClass = classInfo.clazz.getSuperclass();

            // The recursion walks up the chain. For C extends B extends A, writing C first stores
            // A under its id values and then stores B under the id values plus "B". C's own fields
            // come last and go into the caller's list.
            if (superClass != Object.class) {

                // the superclass part is stored separately
                writeObjectSubclass(event, persister, object, persister.getClassInfo(superClass));

                // Discards whatever the list already held, so after this step it holds only this
                // class level's own fields.
                vList.clear();
            } else {
                // Only the topmost class level, whose superclass is Object, writes this. It uses
                // the runtime class of the object rather than classInfo, so the root record
                // carries the path of the most derived class.
                vList.append(persister.getClassInfo(object.getClass()).inheritancePath);
            }
        }

        // Fields are appended in fieldInfo order, and that order is the record's layout.
        int len = classInfo.fieldInfo.length;

        for (int i = 0; i < len; i++) {

            FieldInfo fieldInfo = classInfo.fieldInfo[i];

            // Id key fields are not written into the data; they travel as the subscripts passed to
            // setData. A generated id is the record's subscript, and is not written either.
            if (fieldInfo.isIdKey || fieldInfo.field == classInfo.generatedKeyField) {
                continue;
            }

            // The dimension is checked before the code, so an int[] field goes to appendArray even
            // though its code is a primitive code.
            if (fieldInfo.arrayDim > 0) {

                appendArray(event, persister, vList, fieldInfo.field, object, fieldInfo);
            } else if (fieldInfo.code <= FieldInfo.TYPE_MAX_PRIMITIVE) {

                // The branches rely on ascending code ranges: primitives sit at or below
                // TYPE_MAX_PRIMITIVE, and the wrapper codes come after them up to
                // TYPE_MAX_WRAPPER.
                appendPrimitive(vList, fieldInfo.code, fieldInfo.field, object);
            } else if (fieldInfo.code <= FieldInfo.TYPE_MAX_WRAPPER) {

                // The value is read once through getValue, so a null wrapper reaches appendWrapper
                // as null.
                appendWrapper(vList, fieldInfo.code, getValue(fieldInfo.field, object));
            } else if (fieldInfo.code == FieldInfo.TYPE_OBJECT) {

                appendObjectType(event, persister, vList, fieldInfo.field, object, fieldInfo);
            } else if (fieldInfo.code == FieldInfo.TYPE_LIST) {

                appendList(event, persister, vList, fieldInfo.field, object, fieldInfo);
            } else if (fieldInfo.code == FieldInfo.TYPE_SET) {

                appendSet(event, persister, vList, fieldInfo.field, object, fieldInfo);
            } else if (fieldInfo.code == FieldInfo.TYPE_MAP) {

                appendMap(event, persister, vList, fieldInfo.field, object, fieldInfo);
            } else if (fieldInfo.code == FieldInfo.TYPE_SERIALIZED) {

                appendSerialized(getValue(fieldInfo.field, object), vList);
            } else {
                // Any code not matched above, such as the enum code when it lies above
                // TYPE_MAX_WRAPPER, stops the whole write.
                throw new XEPException("Unknown type: " + fieldInfo.code);
            }
        }
    }

    /**
     * Reads the field with the typed reflective getter, so the value is never boxed.
     */
    private static void appendPrimitive(VList vList, int code, Field field, Object object) {
        try {
            if (code == FieldInfo.TYPE_INT) {
                vList.append(field.getInt(object));
            } else if (code == FieldInfo.TYPE_LONG) {
                vList.append(field.getLong(object));
            } else if (code == FieldInfo.TYPE_DOUBLE) {
                vList.append(field.getDouble(object));
            } else if (code == FieldInfo.TYPE_SHORT) {
                vList.append(field.getShort(object));
            } else if (code == FieldInfo.TYPE_FLOAT) {
                // A float field is read with getDouble, which reflection widens to double, so it
                // is stored like a double; 1.5f becomes 1.5.
                vList.append(field.getDouble(object));
            } else if (code == FieldInfo.TYPE_BOOLEAN) {
                vList.append(field.getBoolean(object));
            } else if (code == FieldInfo.TYPE_BYTE) {
                vList.append(field.getByte(object));
            } else if (code == FieldInfo.TYPE_CHAR) {
                vList.append(field.getChar(object));
            }
        } catch (Exception ex) {
            // Reflection failures, such as an object of the wrong class or an inaccessible field,
            // come back as XEPException.
            throw new XEPException(ex);
        }
    }

    /**
     * Also used for collection and map elements, so object may be a field value or an element.
     */
    private static void appendWrapper(VList vList, int code, Object object) {
        if (code == FieldInfo.TYPE_STRING) {
            // Strings are passed to append directly, with no appendNull branch, so a null string
            // goes to VList as null.
            vList.append((String) object);
        } else {
            // The null check comes before the casts, so a null wrapper of any non-string code
            // becomes a null entry.
            if (object == null) {
                vList.appendNull();
                return;
            }

            if (code == FieldInfo.TYPE_INTEGER_WRAPPER) {
                vList.append(((Integer) object).intValue());
            } else if (code == FieldInfo.TYPE_LONG_WRAPPER) {
                vList.append(((Long) object).longValue());
            } else if (code == FieldInfo.TYPE_DOUBLE_WRAPPER) {
                vList.append(((Double) object).doubleValue());
            } else if (code == FieldInfo.TYPE_FLOAT_WRAPPER) {
                // Float is widened to double, matching how appendPrimitive stores a float field.
                vList.append((double) ((Float) object).floatValue());
            } else if (code == FieldInfo.TYPE_SHORT_WRAPPER) {
                // Short is widened to int, while the Byte and Character branches below keep their
                // own types.
                vList.append((int) ((Short) object).shortValue());
            } else if (code == FieldInfo.TYPE_SQL_DATE) {
                // Dates and times are stored as text in the standard toString form; a
                // java.sql.Date prints as yyyy-mm-dd.
                vList.append(((Date) object).toString());
            } else if (code == FieldInfo.TYPE_SQL_TIME) {
                vList.append(((Time) object).toString());
            } else if (code == FieldInfo.TYPE_SQL_TIMESTAMP) {
                vList.append(((Timestamp) object).toString());
            } else if (code == FieldInfo.TYPE_UTIL_DATE) {
                // A java.util.Date is first turned into a Timestamp of the same millisecond value,
                // so it is stored in timestamp text form, with a nanosecond part.
                vList.append(new Timestamp(((java.util.Date) object).getTime()).toString());
            } else if (code == FieldInfo.TYPE_BIG_DECIMAL) {
                vList.append(((BigDecimal) object).toString());
            } else if (code == FieldInfo.TYPE_ENUM) {
                // Enums are stored by name, so renaming a constant changes what is written, while
                // reordering the constants does not.
                vList.append(((Enum) object).name());
            } else if (code == FieldInfo.TYPE_BOOLEAN_WRAPPER) {
                vList.append(((Boolean) object).booleanValue());
            } else if (code == FieldInfo.TYPE_BYTE_WRAPPER) {
                vList.append(((Byte) object).byteValue());
            } else if (code == FieldInfo.TYPE_CHARACTER_WRAPPER) {
                vList.append(((Character) object).charValue());
            }
        }
    }


    // -----------------------------------------------------------------------------------------------
    // N DIM Array append
    // -----------------------------------------------------------------------------------------------

    private static void appendArray(Event event, EventPersister persister, VList vList, Field field, Object object, FieldInfo fieldInfo) {
        Object array;

        // A null field means the value itself was passed in, as for an element of a collection or
        // map.
        if (field != null) {
            array = getValue(field, object);
        } else {
            array = object;
        }

        if (array == null) {
            vList.appendNull();
            return;
        } else if (fieldInfo.code == FieldInfo.TYPE_SERIALIZED) {
            appendSerialized(array, vList);
            return;
        }

        // Each level of dimension nests one more VList. For an int[][] value {{1,2},{3}}, the
        // parent list gets one list that holds two int-array entries.
        if (fieldInfo.arrayDim == 1) {
            append1DimArray(event, persister, array, fieldInfo, vList);
        } else if (fieldInfo.arrayDim == 2) {
            append2DimArray(event, persister, array, fieldInfo, vList);
        } else if (fieldInfo.arrayDim == 3) {
            append3DimArray(event, persister, array, fieldInfo, vList);
        } else if (fieldInfo.arrayDim == 4) {
            append4DimArray(event, persister, array, fieldInfo, vList);
        } else if (fieldInfo.arrayDim == 5) {
            append5DimArray(event, persister, array, fieldInfo, vList);
        } else {
            throw new XEPException("Only up to five dimensional arrays supported.");
        }
    }

    /**
     * Writes one bottom-level array as a single entry of vList. Native arrays go to VList as they
     * are; arrays of objects, enums, maps, lists and sets become a nested list with one entry per
     * element.
     */
    private static void append1DimArray(Event event, EventPersister persister, Object array, FieldInfo fieldInfo, VList vList) {
        VList tlist;

        int code = fieldInfo.code;

        // A null row of a higher-dimension array is kept as a null element.
        if (array == null) {
            vList.appendNull();
            return;
        }

        // The arrays on the bottom level will always be native arrays

        if (code == FieldInfo.TYPE_BYTE) {
            vList.append((byte[]) array);
            return;
        } else if (code == FieldInfo.TYPE_CHAR) {
            // A char array is stored as one string; {'a','b'} becomes "ab".
            vList.append(new String((char[]) array));
            return;
        } else if (code == FieldInfo.TYPE_STRING) {
            vList.append((String[]) array);
            return;
        } else if (code == FieldInfo.TYPE_INT) {
            vList.append((int[]) array);
            return;
        } else if (code == FieldInfo.TYPE_INTEGER_WRAPPER) {
            vList.append((Integer[]) array);
            return;
        } else if (code == FieldInfo.TYPE_LONG) {
            vList.append((long[]) array);
            return;
        } else if (code == FieldInfo.TYPE_LONG_WRAPPER) {
            vList.append((Long[]) array);
            return;
        } else if (code == FieldInfo.TYPE_DOUBLE) {
            vList.append((double[]) array);
            return;
        } else if (code == FieldInfo.TYPE_DOUBLE_WRAPPER) {
            vList.append((Double[]) array);
            return;
        } else if (code == FieldInfo.TYPE_SHORT) {
            vList.append((short[]) array);
            return;
        } else if (code == FieldInfo.TYPE_SHORT_WRAPPER) {
            vList.append((Short[]) array);
            return;
        } else if (code == FieldInfo.TYPE_FLOAT) {
            vList.append((float[]) array);
            return;
        } else if (code == FieldInfo.TYPE_FLOAT_WRAPPER) {
            vList.append((Float[]) array);
            return;
        } else if (code == FieldInfo.TYPE_BOOLEAN) {
            vList.append((boolean[]) array);
            return;
        } else if (code == FieldInfo.TYPE_SQL_DATE) {
            vList.append((Date[]) array);
            return;
        } else if (code == FieldInfo.TYPE_SQL_TIME) {
            vList.append((Time[]) array);
            return;
        } else if (code == FieldInfo.TYPE_SQL_TIMESTAMP) {
            vList.append((Timestamp[]) array);
            return;
        } else if (code == FieldInfo.TYPE_UTIL_DATE) {
            vList.append((java.util.Date[]) array);
            return;
        } else if (code == FieldInfo.TYPE_BOOLEAN_WRAPPER) {
            vList.append((Boolean[]) array);
            return;
        } else if (code == FieldInfo.TYPE_BIG_DECIMAL) {
            vList.append((BigDecimal[]) array);
            return;
        } else if (code == FieldInfo.TYPE_BYTE_WRAPPER) {
            vList.append((Byte[]) array);
            return;
        } else if (code == FieldInfo.TYPE_CHARACTER_WRAPPER) {
            vList.append((Character[]) array);
            return;
        }

        // Taken from the pool only for the complex element types below.
        tlist = persister.getList();

        // Otherwise we have a 1DIM complex type array

        int len = Array.getLength(array);

        // Null elements are not checked here because appendObjectType appends a null entry itself.
        if (code == FieldInfo.TYPE_OBJECT) {
            for (int i = 0; i < len; i++) {
                appendObjectType(event, persister, tlist, null, ((Object[]) array)[i], fieldInfo);
            }
            // The temporary list goes back to the pool only after its contents have been appended
            // to the parent, and the same order holds in every branch below.
            vList.append(tlist);
            persister.recycleList(tlist);
        } else if (code == FieldInfo.TYPE_ENUM) {
            for (int i = 0; i < len; i++) {
                // Enum elements are stored by name, as in appendWrapper, with null kept as a null
                // entry.
                Enum enumElement = ((Enum[]) array)[i];

                if (enumElement == null) {
                    tlist.appendNull();
                } else {
                    tlist.append(enumElement.name());
                }
            }

            vList.append(tlist);
            persister.recycleList(tlist);

        } else if (code == FieldInfo.TYPE_MAP) {
            for (int i = 0; i < len; i++) {

                Object object = ((Object[]) array)[i];

                if (object == null) {
                    tlist.appendNull();
                } else {
                    // A null field makes appendMap treat the element itself as the map; the same
                    // holds for the list and set branches below.
                    appendMap(event, persister, tlist, null, object, fieldInfo);
                }
            }
            vList.append(tlist);
            persister.recycleList(tlist);

        } else if (code == FieldInfo.TYPE_LIST) {
            for (int i = 0; i < len; i++) {

                Object object = ((Object[]) array)[i];

                if (object == null) {
                    tlist.appendNull();
                } else {
                    appendList(event, persister, tlist, null, ((Object[]) array)[i], fieldInfo);
                }
            }
            vList.append(tlist);
            persister.recycleList(tlist);

        } else if (code == FieldInfo.TYPE_SET) {
            for (int i = 0; i < len; i++) {

                Object object = ((Object[]) array)[i];

                if (object == null) {
                    tlist.appendNull();
                } else {
                    appendSet(event, persister, tlist, null, ((Object[]) array)[i], fieldInfo);
                }
            }
            vList.append(tlist);
            persister.recycleList(tlist);
        } else {
            // Reaching this branch means the code names no known element type, so the write stops.
            throw new XEPException("Unknown type: " + code);
        }
    }

    /**
     * Every row goes through append1DimArray, which turns a null row into a null entry rather than
     * failing.
     */
    private static void append2DimArray(Event event, EventPersister persister, Object array, FieldInfo fieldInfo, VList vList) {

        VList tempList = persister.getList();

        int len = Array.getLength(array);

        for (int i = 0; i < len; i++) {
            append1DimArray(event, persister, Array.get(array, i), fieldInfo, tempList);
        }

        vList.append(tempList);
        persister.recycleList(tempList);
    }

    /**
     * Builds a list of lists of bottom rows. tempList2 is reused for each outer index and emptied
     * first, so each outer entry holds only its own rows.
     */
    private static void append3DimArray(Event event, EventPersister persister, Object array, FieldInfo fieldInfo, VList vList) {
        int len1 = Array.getLength(array);
        VList tempList1 = persister.getList(), tempList2 = persister.getList();
        Object jArray;
        int len2;

        for (int i = 0; i < len1; i++) {
            tempList2.clear();

            jArray = Array.get(array, i);

            // Array.getLength needs a real array here; unlike the bottom rows, middle levels get
            // no null check.
            len2 = Array.getLength(jArray);

            for (int j = 0; j < len2; j++) {
                append1DimArray(event, persister, Array.get(jArray, j), fieldInfo, tempList2);
            }

            // The filled middle list is added to the outer list before the next iteration clears
            // it.
            tempList1.append(tempList2);
        }

        // The inner list is recycled only after the loop, once every outer entry has been
        // appended.
        persister.recycleList(tempList2);
        vList.append(tempList1);
        persister.recycleList(tempList1);
    }

    /**
     * Same scheme as the three-dimension case with one more level: tempList3 collects bottom rows
     * for one (i, j) pair, and tempList2 collects those for one i.
     */
    private static void append4DimArray(Event event, EventPersister persister, Object array, FieldInfo fieldInfo, VList vList) {
        int len1 = Array.getLength(array);

        VList tempList1 = persister.getList();
        VList tempList2 = persister.getList();
        VList tempList3 = persister.getList();

        Object jArray, kArray;

        int len2, len3;

        for (int i = 0; i < len1; i++) {
            tempList2.clear();

            jArray = Array.get(array, i);

            len2 = Array.getLength(jArray);

            for (int j = 0; j < len2; j++) {
                tempList3.clear();

                kArray = Array.get(jArray, j);

                len3 = Array.getLength(kArray);

                for (int k = 0; k < len3; k++) {
                    append1DimArray(event, persister, Array.get(kArray, k), fieldInfo, tempList3);
                }
                tempList2.append(tempList3);
            }
            tempList1.append(tempList2);
        }

        persister.recycleList(tempList2);
        persister.recycleList(tempList3);

        vList.append(tempList1);
        persister.recycleList(tempList1);
    }

    /**
     * Adds a fourth reusable level, tempList4, which is cleared for each (i, j, k) triple before
     * its bottom rows are appended.
     */
    private static void append5DimArray(Event event, EventPersister persister, Object array, FieldInfo fieldInfo, VList vList) {
        int len1 = Array.getLength(array);

        VList tempList1 = persister.getList();
        VList tempList2 = persister.getList();
        VList tempList3 = persister.getList();
        VList tempList4 = persister.getList();

        Object jArray, kArray, lArray;

        int len2, len3, len4;

        for (int i = 0; i < len1; i++) {
            tempList2.clear();

            jArray = Array.get(array, i);

            len2 = Array.getLength(jArray);

            for (int j = 0; j < len2; j++) {
                tempList3.clear();

                kArray = Array.get(jArray, j);

                len3 = Array.getLength(kArray);

                for (int k = 0; k < len3; k++) {
                    tempList4.clear();

                    lArray = Array.get(kArray, k);

                    len4 = Array.getLength(lArray);

                    for (int l = 0; l < len4; l++) {
                        append1DimArray(event, persister, Array.get(lArray, l), fieldInfo, tempList4);
                    }
                    tempList3.append(tempList4);
                }
                tempList2.append(tempList3);
            }
            tempList1.append(tempList2);
        }

        persister.recycleList(tempList2);
        persister.recycleList(tempList3);
        persister.recycleList(tempList4);

        vList.append(tempList1);
        persister.recycleList(tempList1);
    }

    /**
     * Writes the value's serialized bytes as one byte-array entry, or a null entry for null.
     */
    private static void appendSerialized(Object object, VList vList) {
        if (object == null) {
            vList.appendNull();
            return;
        }

        try {
            // Both streams are static, so this lock keeps concurrent writers from mixing their
            // bytes in the buffer.
            synchronized (byteOutputStream) {

                objectOutputStream.reset();
                // Clearing the byte buffer makes toByteArray below return only what this call
                // writes.
                byteOutputStream.reset();

                objectOutputStream.writeObject(object);
                // toByteArray returns a fresh array, so later writes to the shared buffer do not
                // change the appended bytes.
                vList.append(byteOutputStream.toByteArray());
            }
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }

    /**
     * Elements are written in iteration order, each typed by types[0], and the whole list becomes
     * one nested entry.
     */
    @SuppressWarnings("unchecked")
    private static void appendList(Event event, EventPersister persister, VList vList, Field field, Object object, FieldInfo fieldInfo) {
        List jlist;

        if (field != null) {
            jlist = (List) getValue(field, object);
        } else {
            jlist = (List) object;
        }

        if (jlist == null) {
            vList.appendNull();
            return;
        }

        VList tempList = persister.getList();

        for (Object element : jlist) {
            // Each element goes through appendObjectOrWrapper, so elements may themselves be
            // arrays, collections, maps or referenced objects.
            appendObjectOrWrapper(event, persister, tempList, fieldInfo.types[0].code, element, fieldInfo.types[0]);
        }

        vList.append(tempList);
        persister.recycleList(tempList);
    }

    /**
     * Same as appendList; the order of entries follows the set's own iterator.
     */
    @SuppressWarnings("unchecked")
    private static void appendSet(Event event, EventPersister persister, VList vList, Field field, Object object, FieldInfo fieldInfo) {
        Set set;

        if (field != null) {
            set = (Set) getValue(field, object);
        } else {
            set = (Set) object;
        }

        if (set == null) {
            vList.appendNull();
            return;
        }

        VList tempList = persister.getList();

        for (Object element : set) {
            appendObjectOrWrapper(event, persister, tempList, fieldInfo.types[0].code, element, fieldInfo.types[0]);
        }

        vList.append(tempList);
        persister.recycleList(tempList);
    }

    /**
     * Writes a map as a list of two-entry lists, each holding a key and its value; {"a"→1} becomes
     * [["a", 1]]. Keys are typed by types[0] and values by types[1].
     */
    @SuppressWarnings("unchecked")
    private static void appendMap(Event event, EventPersister persister, VList vList, Field field, Object object, FieldInfo fieldInfo) {
        Map map;

        if (field != null) {
            map = (Map) getValue(field, object);
        } else {
            map = (Map) object;
        }

        if (map == null) {
            vList.appendNull();
            return;
        }

        // tList1 holds one key/value pair at a time, and tList2 collects the pairs.
        VList tList1 = persister.getList();
        VList tList2 = persister.getList();

        Object key;

        for (Object element : map.keySet()) {
            key = element;

            appendObjectOrWrapper(event, persister, tList1, fieldInfo.types[0].code, key, fieldInfo.types[0]);
            // The value is looked up through map.get for each key found in keySet.
            appendObjectOrWrapper(event, persister, tList1, fieldInfo.types[1].code, map.get(key), fieldInfo.types[1]);
            tList2.append(tList1);
            // Emptied after each pair has been appended, so the next pair starts with an empty
            // list.
            tList1.clear();
        }

        vList.append(tList2);
        persister.recycleList(tList1);
        persister.recycleList(tList2);
    }

    /**
     * Picks how to write one collection, map or array element from its descriptor.
     */
    private static void appendObjectOrWrapper(Event event, EventPersister persister, VList vList, int code, Object value, FieldInfo fInfo) {
        // The dimension is checked before the code, as in writeObject.
        if (fInfo.arrayDim > 0) {
            appendArray(event, persister, vList, null, value, fInfo);
        } else if (code <= FieldInfo.TYPE_MAX_WRAPPER) {
            // This covers strings, wrappers, dates, decimals and enums whose codes fall at or
            // below TYPE_MAX_WRAPPER.
            appendWrapper(vList, code, value);
        } else if (code == FieldInfo.TYPE_MAP) {
            appendMap(event, persister, vList, null, value, fInfo);
        } else if (code == FieldInfo.TYPE_LIST) {
            appendList(event, persister, vList, null, value, fInfo);
        } else if (code == FieldInfo.TYPE_SET) {
            appendSet(event, persister, vList, null, value, fInfo);
        } else {
            // Any other code, including TYPE_OBJECT, is treated as a possibly referenced object.
            appendObjectType(event, persister, vList, null, value, fInfo);
        }
    }

    /**
     * A non-flat, non-embedded object is stored as a record of its own and referenced by its id
     * values. A flat or embedded object is written inline as a nested list.
     */
    private static void appendObjectType(Event event, EventPersister persister, VList vList,
            Field field, Object object, FieldInfo fieldInfo) {
        Object tObject;
        // With no field, object is already the value, as for a collection element.
        if (field == null) {
            tObject = object;
        } else {
            tObject = getValue(field, object);
        }

        if (tObject == null) {
            vList.appendNull();
            return;
        }

        Class tClass = tObject.getClass();

        VList tList = persister.getList();
        // The ClassInfo comes from the runtime class, so a subclass instance is written with its
        // own layout.
        ClassInfo classInfo = persister.getClassInfo(tClass);

        // The embedded flag of the referencing field decides inline writing, even when the target
        // class is not flat.
        if (classInfo.flat == false && !fieldInfo.embedded) {

            Object[] idValues = null;
            // Without id keys, idValues stays null and the reference branch below cannot store the
            // object.
            if (classInfo.idKeys != null) {
                idValues = TypeMap.getIdValues(tObject, classInfo, true);
            }

            // 1. SAVE THE REFERENCED OBJECT

            // check if referenced object has been persisted already
            if (event.exists(classInfo, idValues) == false) {
                // The referenced object is written first, including any separately stored
                // superclass levels, and only then is its own data stored.
                writeObject(event, persister, tObject, classInfo, tList);

                if (idValues == null) {
                    throw new XEPException("Unable to write reference: class " + classInfo.clazz.getName() + " does not have an IDKEY.");
                } else {

                    // A subclass record is stored under its id values plus its simple class name,
                    // which keeps it apart from the superclass record that shares the same id
                    // values.
                    if (classInfo.clazz.getSuperclass() != Object.class) {
                        writeSubclass(classInfo, event, tList.copyData(), idValues);
                    } else {
                        event.setData(classInfo, tList.getData(), tList.getLength(), idValues);
                    }
                }
            }

            // 2. ADD reference

            vList.append(serializeIdKeys(persister, idValues, fieldInfo));

        } else {

            // flat and embedded objects are added in place, within the parents string...

            writeObject(event, persister, tObject, classInfo, tList);
            // The nested list holds the object's fields in its own fieldInfo order.
            vList.append(tList);
        }

        // The temporary list is recycled on both paths, after its contents have been appended or
        // stored.
        persister.recycleList(tList);
    }

    /**
     * Joins the id values with "||", so {42, "EU"} becomes "42||EU". A reference held in an array,
     * list or set is returned as the bytes of a one-entry VList rather than as a plain string.
     */
    private static Object serializeIdKeys(EventPersister persister, Object[] idKeys, FieldInfo fieldInfo) {

        boolean wrap = false;

        // nested array
        if (fieldInfo.arrayDim > 0) {
            wrap = true;
        } // list
        else if (fieldInfo.code == FieldInfo.TYPE_LIST) {
            wrap = true;
        } // set
        else if (fieldInfo.code == FieldInfo.TYPE_SET) {
            wrap = true;
        }

        // Each id value is turned into text with toString, so idKeys must hold at least one value
        // and no null values.
        String id = idKeys[0].toString();
        for (int i = 1; i < idKeys.length; i++) {
            id += "||" + idKeys[i].toString();
        }

        if (wrap == false) {
            return id;
        } else {

            // The bytes are copied out before the list goes back to the pool.
            VList tList = persister.getList();
            tList.append(id);
            byte[] ba = tList.copyData();
            persister.recycleList(tList);
            return ba;
        }
    }

    /**
     * Stores one class level's data. Callers pass the bytes of a list that has already been
     * copied, so data.length is its whole length.
     */
    public static void writeSubclass(ClassInfo classInfo, Event event, byte[] data, Object[] idValues) {

        // A class without a superclass is stored under its own id values
        if (classInfo.clazz.getSuperclass() == Object.class) {
            event.setData(classInfo, data, data.length, idValues);
            return;
        }

        // Otherwise the simple class name is added to the id values

        Object[] newArray = new Object[idValues.length + 1];
        // For id values {7} and class B, the record is stored under {7, "B"}.
        System.arraycopy(idValues, 0, newArray, 0, idValues.length);
        newArray[idValues.length] = classInfo.clazz.getSimpleName();
        event.setData(classInfo, data, data.length, newArray);
    }

    /**
     * Reads a field by reflection and rethrows any failure as XEPException; primitive values come
     * back boxed.
     */
    private static Object getValue(Field field, Object object) {
        try {
            return field.get(object);
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }
}
