package com.selberix.xep.internal;

import com.selberix.globals.internal.isc.TypeInfo;
import com.selberix.globals.internal.isc.Types;
import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;
import com.selberix.xep.annotations.Serialized;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps Java names and types to the server's: class and property names, COS property types, the
 * type codes of isc.Types, and the values of ID-key fields.
 */
public final class TypeMap {

  /**
   * isc.Types code for each FieldInfo.TYPE_ code, indexed by that code.
   */
  private static final int[] TYPE_CODES = {
    Types.TYPE_SHORT, Types.TYPE_INT, Types.TYPE_LONG, Types.TYPE_FLOAT, Types.TYPE_DOUBLE,
    Types.TYPE_BOOLEAN, Types.TYPE_BYTE, Types.TYPE_CHAR, Types.TYPE_STRING,
    Types.TYPE_SHORT_WRAPPER, Types.TYPE_INTEGER_WRAPPER, Types.TYPE_LONG_WRAPPER,
    Types.TYPE_FLOAT_WRAPPER, Types.TYPE_DOUBLE_WRAPPER, Types.TYPE_BOOLEAN_WRAPPER,
    Types.TYPE_BYTE_WRAPPER, Types.TYPE_CHARACTER_WRAPPER, Types.TYPE_SQL_DATE, Types.TYPE_SQL_TIME,
    Types.TYPE_SQL_TIMESTAMP, Types.TYPE_UTIL_DATE, Types.TYPE_BIGDECIMAL, Types.TYPE_ENUM,
    Types.TYPE_OBJECT, Types.TYPE_INTERFACE, Types.TYPE_SERIALIZED, Types.TYPE_LIST, Types.TYPE_SET,
    Types.TYPE_MAP
  };

  /**
   * Server class and property names hold neither '_' nor '$': both are dropped, so
   * "com.a.Outer$first_name" becomes "com.a.Outerfirstname".
   */
  public static String normalizeName(String name) {
    // Different names can collide: "first_name" and "firstname" both become "firstname".
    return name.replace("_", "").replace("$", "");
  }

  /**
   * Strings, primitives, their wrappers, dates, BigDecimal and enums are datatypes: they are stored
   * as one value, not as an object.
   */
  public static boolean isDatatype(Class type) {
    // Subclasses of java.util.Date, such as java.sql.Date and Timestamp, count too. Other Number
    // types, such as BigInteger, do not.
    return type.isPrimitive() || type.isEnum() || type == String.class || type == Integer.class
        || type == Long.class || type == Short.class || type == Byte.class || type == Double.class
        || type == Float.class || type == Boolean.class || type == Character.class
        || type == BigDecimal.class || java.util.Date.class.isAssignableFrom(type);
  }

  /**
   * A class can be stored as an event unless it is a datatype, an array or an interface, or it
   * embeds itself through its own object fields; path holds the classes being walked.
   */
  public static boolean isEvent(Class type, ArrayDeque<? extends Class> path) {
    // An invalid class throws rather than returning false, so a return always gives true.
    if (isDatatype(type) || type.isArray() || type.isInterface()) {
      throw new XEPException(type.getName() + " is not a valid event class.");
    }
    // The caller's deque is used as the walk stack. It is back as given after a normal return, but
    // an exception leaves the pushed classes in it.
    checkEmbedded(type, (ArrayDeque<Class>) path);
    return true;
  }

  private static void checkEmbedded(Class type, ArrayDeque<Class> path) {
    // Only classes on the current path count. A with two B fields passes, while A to B to A
    // throws.
    if (path.contains(type)) {
      throw new XEPException("Circular reference: " + type.getName() + " contains itself.");
    }
    path.push(type);
    for (Field field : FieldInfo.getAllFields(type, true)) {
      // Arrays are unwrapped, so a Node[] field inside Node counts as Node containing itself.
      Class fieldType = getArrayType(field.getType());
      // Interfaces, Object and @Serialized fields are not walked, so cycles through them are not
      // found.
      if (!isDatatype(fieldType) && !fieldType.isInterface() && fieldType != Object.class
          && !field.isAnnotationPresent(Serialized.class)) {
        checkEmbedded(fieldType, path);
      }
    }
    // Reached only on normal return. A throw from deeper leaves this class on the path.
    path.pop();
  }

  /**
   * The COS type of a property; object classes the property holds, itself or as elements, are
   * added to embeddedClasses so that they are imported with it.
   */
  public static String getCOSType(Field field, Class type, InterfaceResolver resolver, Set<Class> embeddedClasses, boolean supportsReferences) {
    // @Serialized wins over every other rule, arrays and collections included.
    if (field != null && field.isAnnotationPresent(Serialized.class)) {
      return "%Library.Binary";
    }
    if (type.isArray() || List.class.isAssignableFrom(type) || Set.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
      // With no field, only the raw class is seen. Person[] then yields Person, and a raw List
      // yields List itself, which adds nothing.
      Type generic = getParameterizedArrayType(field == null ? type : field.getGenericType());
      Type[] elements = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments() : new Type[] { generic };
      for (Type element : elements) {
        // Type variables, wildcards and nested parameterized types become Object, so
        // List<List<Person>> does not add Person.
        Class elementClass = element instanceof Class ? getArrayType((Class) element) : Object.class;
        // For Map<String, Person>, String is skipped as a datatype and Person is added.
        if (!isDatatype(elementClass) && !elementClass.isInterface() && elementClass != Object.class
            && !Collection.class.isAssignableFrom(elementClass) && !Map.class.isAssignableFrom(elementClass)) {
          embeddedClasses.add(elementClass);
        }
      }
      return "%Library.List";
    }
    // char and enums are stored as strings.
    if (type == String.class || type == char.class || type == Character.class || type.isEnum()) return "%Library.String";
    if (type == int.class || type == Integer.class || type == short.class || type == Short.class
        || type == byte.class || type == Byte.class) return "%Library.Integer";
    // long needs BigInt, while int, short and byte fit Integer.
    if (type == long.class || type == Long.class) return "%Library.BigInt";
    if (type == double.class || type == Double.class || type == float.class || type == Float.class) return "%Library.Double";
    if (type == boolean.class || type == Boolean.class) return "%Library.Boolean";
    if (type == java.sql.Date.class) return "%Library.Date";
    if (type == java.sql.Time.class) return "%Library.Time";
    // java.sql.Date and Time must be tested first, since both are java.util.Date subclasses and
    // would otherwise map to TimeStamp.
    if (java.util.Date.class.isAssignableFrom(type)) return "%Library.TimeStamp";
    if (type == BigDecimal.class) return "%Library.Numeric";
    if (type.isInterface()) {
      // Without a resolver or field, the interface's own name is used and nothing is added to
      // embeddedClasses.
      Class implementation = (resolver == null || field == null) ? null
          : resolver.getImplementationClass(field.getDeclaringClass(), field.getName(), type);
      if (implementation == null) {
        return normalizeName(type.getName());
      }
      type = implementation;
    }
    // Any remaining class is treated as embedded: added to the set and named by its normalized
    // name.
    embeddedClasses.add(type);
    return normalizeName(type.getName());
  }

  /**
   * The values of the object's ID-key fields, in key order; with validate, a null value throws.
   */
  public static Object[] getIdValues(Object object, ClassInfo classInfo, boolean validate) {
    // No ID keys gives an empty array.
    Object[] values = new Object[classInfo.idKeys.length];
    try {
      for (int i = 0; i < values.length; i++) {
        Field field = classInfo.idKeys[i].field;
        field.setAccessible(true);
        values[i] = field.get(object);
        // The first null throws, so no values are returned for a partly null key.
        if (validate && values[i] == null) {
          throw new XEPException("IDKEY component cannot be null.");
        }
      }
    } catch (IllegalAccessException ex) {
      throw new XEPException(ex);
    }
    return values;
  }

  /**
   * Sets each ID-key field from its subscript text, converted to the field's type.
   */
  public static void setIdKeys(Object object, FieldInfo[] idKeys, String[] idKeyValues) {
    try {
      // Uses the shorter of the two arrays. Extra texts are ignored, and keys without a text keep
      // their values.
      for (int i = 0; i < idKeys.length && i < idKeyValues.length; i++) {
        Field field = idKeys[i].field;
        field.setAccessible(true);
        Class type = field.getType();
        String value = idKeyValues[i];
        // Only int and long are converted. Text that is not a number throws NumberFormatException,
        // which is not wrapped.
        if (type == int.class || type == Integer.class) {
          field.set(object, Integer.valueOf(value));
        } else if (type == long.class || type == Long.class) {
          field.set(object, Long.valueOf(value));
        } else {
          // Every other type is given the text as is. A field that cannot take a String throws
          // IllegalArgumentException, which is not wrapped.
          field.set(object, value);
        }
      }
    } catch (IllegalAccessException ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * The element class at the bottom of an array class, or the class itself.
   */
  public static Class getArrayType(Class type) {
    while (type.isArray()) {
      type = type.getComponentType();
    }
    return type;
  }

  /**
   * int[][] gives 2, and a non-array class gives 0.
   */
  public static int getArrayDimension(Class type) {
    int dimension = 0;
    while (type.isArray()) {
      type = type.getComponentType();
      dimension++;
    }
    return dimension;
  }

  public static int getParameterizedArrayDimension(Type type) {
    int dimension = 0;
    while (type instanceof GenericArrayType) {
      type = ((GenericArrayType) type).getGenericComponentType();
      dimension++;
    }
    // Counts generic array levels, then Class array levels at the bottom. List<String>[] gives 1,
    // and int[][] passed as a Class gives 2.
    return dimension + ((type instanceof Class) ? getArrayDimension((Class) type) : 0);
  }

  /**
   * The parameterized type at the bottom of a generic array type, such as List<String> for
   * List<String>[][].
   */
  public static Type getParameterizedArrayType(Type type) {
    while (type instanceof GenericArrayType) {
      type = ((GenericArrayType) type).getGenericComponentType();
    }
    return type;
  }

  public static Class getTopLevelClass(Class type) {
    // Steps out to the outermost class, so a.Outer$Inner$Deep gives a.Outer. Anonymous and local
    // classes also have an enclosing class.
    while (type.getEnclosingClass() != null) {
      type = type.getEnclosingClass();
    }
    return type;
  }

  /**
   * The type of a class's projected fields, as the server's query side reads it.
   */
  public static TypeInfo getTypeInfo(FieldInfo[] fields, Class type) {
    // The type name is normalized for the server, while declared and concrete names keep the Java
    // form with '$' and '_'.
    TypeInfo typeInfo = new TypeInfo(normalizeName(type.getName()), Types.TYPE_OBJECT);
    typeInfo.declaredClassName = type.getName();
    typeInfo.concreteClassName = type.getName();
    typeInfo.fields = getTypeInfo(fields);
    return typeInfo;
  }

  private static TypeInfo[] getTypeInfo(FieldInfo[] fields) {
    // At every nesting level, a null field array gives null, not an empty array.
    if (fields == null) {
      return null;
    }
    TypeInfo[] typeInfos = new TypeInfo[fields.length];
    for (int i = 0; i < fields.length; i++) {
      FieldInfo fInfo = fields[i];
      // fInfo.code indexes TYPE_CODES directly. Its 29 entries must follow FieldInfo's TYPE_
      // codes, and any code outside 0 to 28 throws ArrayIndexOutOfBoundsException.
      int code = TYPE_CODES[fInfo.code];
      typeInfos[i] = new TypeInfo(fInfo.field == null ? null : normalizeName(fInfo.field.getName()),
          fInfo.arrayDim > 0 ? code + Types.TYPE_ARRAY : code);
      typeInfos[i].arrayDimensions = fInfo.arrayDim;
      if (fInfo.clazz != null) {
        typeInfos[i].declaredClassName = fInfo.clazz.getName();
      }
      // Nested field types are described the same way, recursively.
      typeInfos[i].fields = getTypeInfo(fInfo.types);
    }
    return typeInfos;
  }
}
