/*
 * Builds a tree of type descriptors for the fields of a class by reflection, recording how each
 * field is typed. Each FieldInfo holds a numeric type code, an array dimension and, in types,
 * child descriptors: the element type of a list or set, the key and value of a map, or one per
 * field of a nested object. The static getFieldInfo methods start the walk from Field.getType().
 * Collection fields then re-read the field's generic type and hand each type argument to the
 * public setInfo, which recurses back into the class-based setInfo. Interface fields are replaced
 * by a resolver's implementation class when the persister has one.
 */
package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;
import com.selberix.xep.annotations.Embedded;
import com.selberix.xep.annotations.Serialized;
import com.selberix.xep.annotations.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FieldInfo {
    /**
     * Codes 0 to 7 are the primitive types and 8 to 22 are String, the wrappers, the date types,
     * BigDecimal and enums; higher codes mark nested objects, unresolved interfaces, serialized
     * values and collections.
     */
    static final int TYPE_SHORT = 0;
    static final int TYPE_INT = 1;
    static final int TYPE_LONG = 2;
    static final int TYPE_FLOAT = 3;
    static final int TYPE_DOUBLE = 4;
    static final int TYPE_BOOLEAN = 5;
    static final int TYPE_BYTE = 6;
    static final int TYPE_CHAR = 7;
    static final int TYPE_STRING = 8;
    static final int TYPE_SHORT_WRAPPER = 9;
    static final int TYPE_INTEGER_WRAPPER = 10;
    static final int TYPE_LONG_WRAPPER = 11;
    static final int TYPE_FLOAT_WRAPPER = 12;
    static final int TYPE_DOUBLE_WRAPPER = 13;
    static final int TYPE_BOOLEAN_WRAPPER = 14;
    static final int TYPE_BYTE_WRAPPER = 15;
    static final int TYPE_CHARACTER_WRAPPER = 16;
    static final int TYPE_SQL_DATE = 17;
    static final int TYPE_SQL_TIME = 18;
    static final int TYPE_SQL_TIMESTAMP = 19;
    static final int TYPE_UTIL_DATE = 20;
    static final int TYPE_BIG_DECIMAL = 21;
    static final int TYPE_ENUM = 22;
    static final int TYPE_OBJECT = 23;
    static final int TYPE_INTERFACE = 24;
    static final int TYPE_SERIALIZED = 25;
    static final int TYPE_LIST = 26;
    static final int TYPE_SET = 27;
    static final int TYPE_MAP = 28;

    /**
     * A code at or below TYPE_MAX_PRIMITIVE names a primitive, and one at or below
     * TYPE_MAX_WRAPPER names a value that getCode maps directly from its class.
     */
    static final int TYPE_MAX_PRIMITIVE = FieldInfo.TYPE_CHAR;
    static final int TYPE_MAX_WRAPPER = FieldInfo.TYPE_ENUM;

    /**
     * The reflected field; it is set to null on the element, key and value descriptors of a
     * collection or map once they are built.
     */
    public Field field;
    /**
     * Child descriptors: one for a list or set element, two for a map (key, then value), one per
     * projectable field for a nested object, otherwise null.
     */
    public FieldInfo[] types;
    /**
     * Number of array dimensions, 0 when the field is not an array; for an array, clazz and code
     * describe the component type.
     */
    public int arrayDim = 0;
    /**
     * The component class for arrays, the raw class for collections, and the implementation class
     * when an interface was resolved.
     */
    public Class clazz;
    int code;
    boolean isIdKey = false;
    boolean embedded = false;
    /**
     * Passed on to every child descriptor, and decides whether the fields of a nested object
     * include inherited ones.
     */
    private final boolean flatten;
    private final EventPersister persister;

    public FieldInfo(EventPersister persister, boolean flatten) {
        this.persister = persister;
        this.flatten = flatten;
    }

    /**
     * Static synchronized, so it locks FieldInfo.class, while setInfo locks the new instance.
     * Because field.getType() is always a Class, this enters the class-based setInfo; generic
     * information is read later from the field itself.
     */
    public static synchronized FieldInfo getFieldInfo(EventPersister persister, Field field, boolean flatten) {
        Type type = field.getType();
        if (type == Object.class) {
            throw new XEPException("java.lang.Object is not supported");
        }

        FieldInfo fieldInfo = new FieldInfo(persister, flatten);
        fieldInfo.setInfo(persister, field, type);
        return fieldInfo;
    }

    public final synchronized void setInfo(EventPersister persister, Field javaField, Type type) {
        field = javaField;
        // setAccessible lets later reflective reads reach private fields.
        field.setAccessible(true);

        // A Class goes through the class-based path, a generic array keeps its component class and
        // dimension, and a parameterized type must be a List, Set or Map.
        if (type instanceof Class) {
            setInfo(field, (Class) type);
        } else if (type instanceof GenericArrayType) {
            // The generic component type is cast to Class, and the code is taken from getCode
            // directly.
            Class classType = (Class) ((GenericArrayType) type).getGenericComponentType();
            arrayDim = TypeMap.getParameterizedArrayDimension(type);
            code = getCode(classType);
        } else {
            ParameterizedType pType = (ParameterizedType) type;
            Class rawType = (Class) pType.getRawType();
            // Only the first type argument is read here; a map reads the second one below.
            Type pType0 = pType.getActualTypeArguments()[0];

            if (List.class.isAssignableFrom(rawType)) {
                code = TYPE_LIST;
                clazz = rawType;
                types = new FieldInfo[1];

                // The child gets the same field so that interface resolution and the @Serialized
                // check in the nested setInfo see the declaring field; the reference is dropped
                // afterwards.
                types[0] = new FieldInfo(persister, flatten);
                types[0].setInfo(persister, field, pType0);
                types[0].field = null;
            } else if (Set.class.isAssignableFrom(rawType)) {
                code = TYPE_SET;
                clazz = rawType;
                types = new FieldInfo[1];

                types[0] = new FieldInfo(persister, flatten);
                types[0].setInfo(persister, field, pType0);
                types[0].field = null;
            } else if (Map.class.isAssignableFrom(rawType)) {
                // Example: Map<String, Long> gives code 28, types[0].code 8 and types[1].code 11.
                code = TYPE_MAP;
                clazz = rawType;
                types = new FieldInfo[2];

                types[0] = new FieldInfo(persister, flatten);
                types[0].setInfo(persister, field, pType0);
                types[0].field = null;

                Type pType1 = pType.getActualTypeArguments()[1];
                types[1] = new FieldInfo(persister, flatten);
                types[1].setInfo(persister, field, pType1);
                types[1].field = null;
            } else {
                // Any other raw type, such as a parameterized class of the program's own, is
                // rejected.
                throw new XEPException("Unrecognized parameterized type: " + rawType.getName());
            }
        }
    }

    /**
     * Get field info for the projectable fields of the given class, including
     * superclass fields (with Java hiding semantics) when the hierarchy is flattened.
     * Fields of unresolved interface type are skipped.
     */
    public static FieldInfo[] getFieldInfo(EventPersister persister, Class clazz, boolean flattenHierarchy) {
        List<Field> fieldList = getAllFields(clazz, flattenHierarchy);
        List<FieldInfo> infoList = new ArrayList<FieldInfo>();

        for (int i = 0; i < fieldList.size(); i ++) {
            FieldInfo fInfo = getFieldInfo(persister, fieldList.get(i), flattenHierarchy);
            // Only top-level fields are filtered here: an unresolved interface field nested inside
            // an object or a collection stays in its parent's types.
            if (fInfo.code != FieldInfo.TYPE_INTERFACE) {
                infoList.add(fInfo);
            }
        }

        FieldInfo[] info = new FieldInfo[infoList.size()];
        infoList.toArray(info);
        return info;
    }

    static List<Field> getAllFields(Class clazz, boolean flattenHierarchy) {
        List<Field> allFields = new ArrayList<Field>();
        // Declared fields come first, so in the hiding check below a subclass field wins over a
        // superclass field of the same name.
        allFields.addAll(Arrays.asList(clazz.getDeclaredFields()));

        if (flattenHierarchy) {
            Class superClass = clazz.getSuperclass();
            if (superClass != null && superClass != Object.class) {
                // The superclass list comes back already flattened and filtered, so deeper
                // ancestors are handled by the recursion. Example: B extends A, A declares x and
                // y, B declares y and z; the result holds B's y and z, then A.x.
                List<Field> superFields = getAllFields(superClass, flattenHierarchy);
                for (Field sf : superFields) {
                    boolean hides = false;
                    for (Field f : allFields) {
                        // Hiding is by name only and is checked before the filter below, so even a
                        // static or @Transient subclass field hides the superclass field.
                        if (sf.getName().equals(f.getName())) {
                            hides = true;
                            break;
                        }
                    }
                    if (!hides) {
                        allFields.add(sf);
                    }
                }
            }
        }

        List<Field> projectableFields = new ArrayList<Field>();
        for (Field field : allFields) {
            // Static fields, @Transient fields and compiler-generated synthetic fields are never
            // projected.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Transient.class) && !field.isSynthetic()) {
                projectableFields.add(field);
            }
        }
        return projectableFields;
    }

    public final boolean isListOrSet() {
        return code == TYPE_LIST || code == TYPE_SET;
    }

    public final boolean isMap() {
        return code == TYPE_MAP;
    }

    public final boolean isTypeObject() {
        return (code == TYPE_OBJECT);
    }

    private synchronized void setInfo(Field javaField, Class type) {
        field = javaField;
        field.setAccessible(true);

        // For an array class, arrayDim is recorded and everything below describes the component
        // type.
        if (type.isArray()) {
            arrayDim = TypeMap.getArrayDimension(type);
            type = TypeMap.getArrayType(type);
        }

        clazz = type;
        // Map is tested before List and Set, and all three before the interface test, so a field
        // typed as the List interface is coded as a collection, not TYPE_INTERFACE.
        if (Map.class.isAssignableFrom(type)) {
            processMapType(field);
        } else if (List.class.isAssignableFrom(type)) {
            // The processXType methods read field.getGenericType(), the declared field's full
            // generic type, to find the element types.
            processListType(field);
        } else if (Set.class.isAssignableFrom(type)) {
            processSetType(field);
        } else if (type.isInterface()) {
            if (persister.getInterfaceResolver() != null) {
                // Re-enters the public setInfo with the implementation class, which runs this
                // method again for that class and overwrites clazz and code.
                setInfo(persister, field, getImplementationType(field));
            } else {
                // Without a resolver the field stays TYPE_INTERFACE, and the class-level
                // getFieldInfo drops it.
                code = TYPE_INTERFACE;
            }
        } else if (field.isAnnotationPresent(Serialized.class)
                   && !Collection.class.isAssignableFrom(TypeMap.getArrayType(field.getType()))
                   && !Map.class.isAssignableFrom(TypeMap.getArrayType(field.getType()))) {
            // The elements of a serialized collection field are coded by their own types.
            code = TYPE_SERIALIZED;
        } else {
            // Everything else: a value type from getCode, an enum, or TYPE_OBJECT.
            code = getCode(type);
        }

        if (code == TYPE_OBJECT) {
            if (clazz.isAnnotationPresent(Embedded.class)) {
                embedded = true;
            }

            // Object fields recurse into the fields of clazz, which is the implementation when an
            // interface was resolved. A type that refers to itself would recurse without end.
            List<Field> nestedFields = getAllFields(clazz, flatten);
            // Each nested field gets a full descriptor from the same field-level getFieldInfo, so
            // nested objects recurse in turn.
            types = new FieldInfo[nestedFields.size()];
            for (int i = 0; i < nestedFields.size(); i++) {
                types[i] = getFieldInfo(persister, nestedFields.get(i), flatten);
            }
        }
    }

    private void processListType(Field field) {
        Type gt = field.getGenericType();

        // For an array of lists such as List<String>[], the dimension is read from the generic
        // type and the array is unwrapped to the parameterized List.
        if (gt instanceof GenericArrayType) {
            arrayDim = TypeMap.getParameterizedArrayDimension(gt);
            gt = TypeMap.getParameterizedArrayType(gt);
        }
        // The field must be declared with type arguments: a raw List has a Class generic type, and
        // this cast fails.
        Type[] actualTypeArgs = ((ParameterizedType) gt).getActualTypeArguments();

        code = FieldInfo.TYPE_LIST;
        types = new FieldInfo[1];

        types[0] = new FieldInfo(persister, flatten);
        // Example: List<String> names gives code 26 and types[0].code 8.
        types[0].setInfo(persister, field, actualTypeArgs[0]);
        types[0].field = null; // for nested types we don't follow field annotations
    }

    private void processSetType(Field field) {
        Type gt = field.getGenericType();

        if (gt instanceof GenericArrayType) {
            arrayDim = TypeMap.getParameterizedArrayDimension(gt);
            gt = TypeMap.getParameterizedArrayType(gt);
        }

        Type[] actualTypeArgs = ((ParameterizedType) gt).getActualTypeArguments();

        code = FieldInfo.TYPE_SET;
        types = new FieldInfo[1];

        types[0] = new FieldInfo(persister, flatten);
        types[0].setInfo(persister, field, actualTypeArgs[0]);
        types[0].field = null; // for nested types we don't follow field annotations
    }

    private void processMapType(Field field) {
        Type gt = field.getGenericType();

        if (gt instanceof GenericArrayType) {
            // Same unwrapping of an array of maps as for lists.
            arrayDim = TypeMap.getParameterizedArrayDimension(gt);
            gt = TypeMap.getParameterizedArrayType(gt);
        }
        Type[] actualTypeArgs = ((ParameterizedType) gt).getActualTypeArguments();

        code = FieldInfo.TYPE_MAP;
        types = new FieldInfo[2];

        types[0] = new FieldInfo(persister, flatten);
        types[0].setInfo(persister, field, actualTypeArgs[0]);
        types[0].field = null; // for nested types we don't follow field annotations

        types[1] = new FieldInfo(persister, flatten);
        // The value descriptor is built from the second type argument.
        types[1].setInfo(persister, field, actualTypeArgs[1]);
        types[1].field = null; // for nested types we don't follow field annotations
    }

    /**
     * Matching is by exact class, so a subclass of a listed class falls through to TYPE_OBJECT
     * unless it is an enum; java.sql.Date, itself a subclass of java.util.Date, is listed and gets
     * 17.
     */
    private static int getCode(Class javaType) {
        if (javaType == java.lang.String.class) return TYPE_STRING;
        if (javaType == boolean.class) return TYPE_BOOLEAN;
        if (javaType == java.lang.Boolean.class) return TYPE_BOOLEAN_WRAPPER;
        if (javaType == int.class) return TYPE_INT;
        if (javaType == long.class) return TYPE_LONG;
        if (javaType == java.lang.Integer.class) return TYPE_INTEGER_WRAPPER;
        if (javaType == java.lang.Long.class) return TYPE_LONG_WRAPPER;
        if (javaType == short.class) return TYPE_SHORT;
        if (javaType == java.lang.Short.class) return TYPE_SHORT_WRAPPER;
        if (javaType == float.class) return TYPE_FLOAT;
        if (javaType == java.lang.Float.class) return TYPE_FLOAT_WRAPPER;
        if (javaType == double.class) return TYPE_DOUBLE;
        if (javaType == java.lang.Double.class) return TYPE_DOUBLE_WRAPPER;
        if (javaType == byte.class) return TYPE_BYTE;
        if (javaType == java.lang.Byte.class) return TYPE_BYTE_WRAPPER;
        if (javaType == char.class) return TYPE_CHAR;
        if (javaType == java.lang.Character.class) return TYPE_CHARACTER_WRAPPER;
        if (javaType == java.sql.Time.class) return TYPE_SQL_TIME;
        if (javaType == java.sql.Date.class) return TYPE_SQL_DATE;
        if (javaType == java.sql.Timestamp.class) return TYPE_SQL_TIMESTAMP;
        if (javaType == java.util.Date.class) return TYPE_UTIL_DATE;
        if (javaType == java.math.BigDecimal.class) return TYPE_BIG_DECIMAL;
        if (javaType.isEnum()) return TYPE_ENUM;
        return TYPE_OBJECT;
    }

    private Class getImplementationType(Field field) {
        // Returns null without a resolver; the only caller runs after checking that one exists.
        InterfaceResolver interfaceResolver = persister.getInterfaceResolver();
        if (interfaceResolver == null) {
            return null;
        }

        // The resolver is given the declaring class, the field name and clazz, the interface being
        // resolved: the field's own type (the component for an interface[] field) or a
        // collection's element type.
        return interfaceResolver.getImplementationClass(field.getDeclaringClass(), field.getName(), clazz);
    }
}
