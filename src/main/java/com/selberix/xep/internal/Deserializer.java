/*
 * Rebuilds Java objects from the list-encoded records that an EventPersister supplies, filling
 * fields by reflection in the order of ClassInfo.fieldInfo. The public readObject that takes a
 * byte record picks the concrete class for a non-flat hierarchy, creates the instance and sets its
 * id keys. It then reads each hierarchy level's own record before the record it was given. The
 * second readObject walks the fields and dispatches on each FieldInfo code to the primitive,
 * wrapper, array, collection, nested-object and serialized readers, which call one another for
 * nested values. Nested data is read through temporary VLists borrowed from the persister and
 * handed back with recycleList once they have been read.
 */
package com.selberix.xep.internal;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Deserializer {

  /**
   * Null data gives null. When idKeyValues is null, no key fields are set on the new object.
   */
  public static Object readObject(Event event, EventPersister persister, ClassInfo classInfo, byte[] data, String[] idKeyValues) {
    if (data == null) {
      return null;
    }
    // This list is borrowed from the persister and is handed back only after the last field has
    // been read from it at the end of the method.
    VList vList = persister.getList(data);
    if (!classInfo.flat) {
      // A non-flat record starts with a type string. When that string is present, the class info
      // of the concrete class it names replaces the one passed in, so a subclass record read
      // through its base class still yields the subclass.
      String actualType = vList.getString();
      if (actualType != null) {
        classInfo = getActualType(persister, actualType);
      }
    }

    final Object object = createObject(persister, classInfo.clazz);
    if (idKeyValues != null) {
      TypeMap.setIdKeys(object, classInfo.idKeys, idKeyValues);
    }
    //read the data stored for each level of the class hierarchy
    if (!classInfo.flat) {
      // Each level below the topmost class has its own record, fetched with the parent keys plus
      // that level's simple name and read with the class info current at that step, which moves to
      // the superclass after each read. For example, with C extends B extends A, C's record is
      // read with keys plus "C", then B's with keys plus "B", and finally vList with A's class
      // info.
      Class levelClass = classInfo.clazz;
      Class superClass = levelClass.getSuperclass();
      // One borrowed list is reused for every level; clear and setAuxList point it at each level's
      // bytes in turn.
      VList levelList = persister.getList();
      while (superClass != Object.class) {
        data = event.getData(classInfo, getIdKeysForSubclass(idKeyValues, levelClass.getSimpleName()));
        levelList.clear();
        levelList.setAuxList(data);
        readObject(event, persister, classInfo, levelList, object);
        levelClass = superClass;
        superClass = levelClass.getSuperclass();
        classInfo = persister.getClassInfo(levelClass);
      }
      persister.recycleList(levelList);
    }
    readObject(event, persister, classInfo, vList, object);
    persister.recycleList(vList);
    return object;
  }

  /**
   * Builds the lookup key for one hierarchy level by copying the parent keys and appending the
   * level's simple class name, e.g. keys {"7"} for class Car give {"7", "Car"}.
   */
  private static Object[] getIdKeysForSubclass(Object[] parentKeys, String simpleName) {
    Object[] res = new Object[parentKeys.length + 1];
    for (int i = 0; i < parentKeys.length; i++) {
      res[i] = parentKeys[i];
    }
    res[parentKeys.length] = simpleName;
    return res;
  }

  //read the field values from vList into object and return it
  public static Object readObject(Event event, EventPersister persister, ClassInfo classInfo, VList vList, Object object) {

    Object attrValue = null;
    int propLen = classInfo.fieldInfo.length;
    // A record stored before fields were added to the class ends early; those fields keep their
    // defaults.
    for (int i = 0; i < propLen && !vList.atEnd(); i++) {
      FieldInfo fInfo = classInfo.fieldInfo[i];
      //all the idKeys have already been added to the object; a generated id is set by the event.
      if (!fInfo.isIdKey && fInfo.field != classInfo.generatedKeyField) {

        // Arrays are tested first because their code names the element type. After that, code
        // ranges pick the reader: anything up to TYPE_MAX_PRIMITIVE is a primitive, and anything
        // above that up to TYPE_MAX_WRAPPER is a wrapper, string, date, decimal or enum.
        int code = fInfo.code;
        Field field = fInfo.field;

        if (fInfo.arrayDim > 0) {
          attrValue = readArray(event, persister, vList, fInfo);
        } else if (code <= FieldInfo.TYPE_MAX_PRIMITIVE) {
          // Primitives are written straight into the field with the typed setters, so the shared
          // assignment below is skipped.
          readPrimitive(vList, code, field, object);
          continue;
        } else if (code <= FieldInfo.TYPE_MAX_WRAPPER) {
          attrValue = readWrapper(vList, fInfo);
        } else if (code == FieldInfo.TYPE_OBJECT) {
          attrValue = readObjectType(event, persister, vList, fInfo);
        } else if (code == FieldInfo.TYPE_LIST) {
          attrValue = readList(event, persister, vList, fInfo);
        } else if (code == FieldInfo.TYPE_SET) {
          attrValue = readSet(event, persister, vList, fInfo);
        } else if (code == FieldInfo.TYPE_MAP) {
          attrValue = readMap(event, persister, vList, fInfo);
        } else if (code == FieldInfo.TYPE_SERIALIZED) {
          byte[] bvals = vList.getBytes(); // getting serialized object
          attrValue = readSerialized(event, bvals);
        } else {
          throw new XEPException("Unknown type: " + code);
        }

        //set value
        try {
          // Field.set throws on a type mismatch or an inaccessible field; that failure is wrapped
          // in XEPException.
          field.set(object, attrValue);
        } catch (Exception ex) {
          throw new XEPException(ex);
        }
      }
    }
    return object;
  }

  /**
   * A boolean is stored as a short and read back as true for any non-zero value, e.g. 2 gives true
   * and 0 gives false.
   */
  private static void readPrimitive(VList vList, int code, Field field, Object object) {
    try {
      if (code == FieldInfo.TYPE_SHORT) {
        field.setShort(object, vList.getShort());
      } else if (code == FieldInfo.TYPE_INT) {
        field.setInt(object, vList.getInt());
      } else if (code == FieldInfo.TYPE_LONG) {
        field.setLong(object, vList.getLong());
      } else if (code == FieldInfo.TYPE_FLOAT) {
        field.setFloat(object, vList.getFloat());
      } else if (code == FieldInfo.TYPE_DOUBLE) {
        field.setDouble(object, vList.getDouble());
      } else if (code == FieldInfo.TYPE_BOOLEAN) {
        field.setBoolean(object, (vList.getShort() != 0));
      } else if (code == FieldInfo.TYPE_BYTE) {
        field.setByte(object, vList.getByte());
      } else if (code == FieldInfo.TYPE_CHAR) {
        field.setChar(object, vList.getChar());
      }
    } catch (Exception ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * Enums are stored by constant name and looked up in fInfo.clazz. A null name gives null, while
   * a name the enum lacks makes Enum.valueOf throw IllegalArgumentException, which is not wrapped.
   */
  private static Object readWrapper(VList vList, FieldInfo fInfo) {
    int code = fInfo.code;
    if (code == FieldInfo.TYPE_STRING) {
      return vList.getString();
    } else if (code == FieldInfo.TYPE_INTEGER_WRAPPER) {
      return vList.getIntegerW();
    } else if (code == FieldInfo.TYPE_LONG_WRAPPER) {
      return vList.getLongW();
    } else if (code == FieldInfo.TYPE_DOUBLE_WRAPPER) {
      return vList.getDoubleW();
    } else if (code == FieldInfo.TYPE_FLOAT_WRAPPER) {
      return vList.getFloatW();
    } else if (code == FieldInfo.TYPE_SHORT_WRAPPER) {
      return vList.getShortW();
    } else if (code == FieldInfo.TYPE_SQL_DATE) {
      return vList.getSQLDate();
    } else if (code == FieldInfo.TYPE_SQL_TIME) {
      return vList.getSQLTime();
    } else if (code == FieldInfo.TYPE_SQL_TIMESTAMP) {
      return vList.getSQLTimestamp();
    } else if (code == FieldInfo.TYPE_UTIL_DATE) {
      return vList.getUtilDate();
    } else if (code == FieldInfo.TYPE_BIG_DECIMAL) {
      return vList.getBigDecimal();
    } else if (code == FieldInfo.TYPE_BOOLEAN_WRAPPER) {
      return vList.getBooleanW();
    } else if (code == FieldInfo.TYPE_BYTE_WRAPPER) {
      return vList.getByteW();
    } else if (code == FieldInfo.TYPE_CHARACTER_WRAPPER) {
      return vList.getCharW();
    } else if (code == FieldInfo.TYPE_ENUM) {
      String enumString = vList.getString();
      if (enumString == null) {
        return null;
      }

      return Enum.valueOf(fInfo.clazz, enumString);
    } else {
      throw new XEPException("Unknown type: " + code);
    }
  }

  /**
   * When the event skips arrays, the array's single list element is still consumed so the fields
   * after it stay aligned, and the field is set to null.
   */
  private static Object readArray(Event event, EventPersister persister, VList vList, FieldInfo fInfo) {
    if (event.skipArrays()) {
      vList.skip(1);
      return null;
    }
    // Serialized arrays are checked before the dimension, so a serialized array of any dimension
    // is read back as one Java-serialized value.
    if (fInfo.code == FieldInfo.TYPE_SERIALIZED) {
      return readSerialized(event, vList.getBytes()); // serialized Array
    } else if (fInfo.arrayDim == 1) {
      return read1DimArray(event, persister, vList, fInfo);
    } else if (fInfo.arrayDim == 2) {
      return read2DimArray(event, persister, vList, fInfo);
    } else if (fInfo.arrayDim == 3) {
      return read3DimArray(event, persister, vList, fInfo);
    } else if (fInfo.arrayDim == 4) {
      return read4DimArray(event, persister, vList, fInfo);
    } else if (fInfo.arrayDim == 5) {
      return read5DimArray(event, persister, vList, fInfo);
    } else {
      throw new XEPException("Only up to five dimensional arrays supported.");
    }
  }

  /**
   * Char arrays are stored as a string and byte arrays as a raw bytes element. Every other element
   * type sits in a nested list decoded by the matching VList array reader, and a null stored
   * element gives a null array.
   */
  private static Object read1DimArray(Event event, EventPersister persister, VList vList, FieldInfo fInfo) {
    int code = fInfo.code;
    if (code == FieldInfo.TYPE_CHAR) {
      String sVal = vList.getString();
      if (sVal == null) {
        return null;
      }
      return sVal.toCharArray();
    } else {
      byte[] bytes = vList.getBytes();
      if (bytes == null) {
        return null;
      }
      if (code == FieldInfo.TYPE_BYTE) {
        return bytes;
      }

      VList tList = persister.getList(bytes);

      Object ret = null;
      if (code == FieldInfo.TYPE_SHORT) {
        ret = tList.getShortArray();
      } else if (code == FieldInfo.TYPE_STRING) {
        ret = tList.getStringArray();
      } else if (code == FieldInfo.TYPE_INTEGER_WRAPPER) {
        ret = tList.getIntWArray();
      } else if (code == FieldInfo.TYPE_INT) {
        ret = tList.getIntArray();
      } else if (code == FieldInfo.TYPE_LONG_WRAPPER) {
        ret = tList.getLongWArray();
      } else if (code == FieldInfo.TYPE_LONG) {
        ret = tList.getLongArray();
      } else if (code == FieldInfo.TYPE_SHORT_WRAPPER) {
        ret = tList.getShortWArray();
      } else if (code == FieldInfo.TYPE_DOUBLE) {
        ret = tList.getDoubleArray();
      } else if (code == FieldInfo.TYPE_DOUBLE_WRAPPER) {
        ret = tList.getDoubleWArray();
      } else if (code == FieldInfo.TYPE_FLOAT) {
        ret = tList.getFloatArray();
      } else if (code == FieldInfo.TYPE_FLOAT_WRAPPER) {
        ret = tList.getFloatWArray();
      } else if (code == FieldInfo.TYPE_SQL_DATE) {
        ret = tList.getSQLDateArray();
      } else if (code == FieldInfo.TYPE_SQL_TIME) {
        ret = tList.getTimeArray();
      } else if (code == FieldInfo.TYPE_SQL_TIMESTAMP) {
        ret = tList.getTimestampArray();
      } else if (code == FieldInfo.TYPE_UTIL_DATE) {
        ret = tList.getUtilDateArray();
      } else if (code == FieldInfo.TYPE_OBJECT) { // POJO
        // The array length is the nested list's count, and each element is read through
        // readObjectType, so it may be embedded data or a reference resolved through the event.
        Class c = TypeMap.getArrayType(fInfo.field.getType());
        int len = tList.count();
        ret = Array.newInstance(c, len);
        for (int i = 0; i < len; i++) {
          Object val = readObjectType(event, persister, tList, fInfo);
          Array.set(ret, i, val);
        }
      } else if (code == FieldInfo.TYPE_BIG_DECIMAL) {
        ret = tList.getBigDecimalArray();
      } else if (code == FieldInfo.TYPE_BOOLEAN) {
        ret = tList.getBooleanArray();
      } else if (code == FieldInfo.TYPE_BOOLEAN_WRAPPER) {
        ret = tList.getBooleanWArray();
      } else if (code == FieldInfo.TYPE_BYTE_WRAPPER) {
        ret = tList.getByteWArray();
      } else if (code == FieldInfo.TYPE_CHARACTER_WRAPPER) {
        ret = tList.getCharWArray();
      } else if (code == FieldInfo.TYPE_ENUM) {
        // Enum arrays are stored as constant names; a null name stays a null entry.
        String[] names = tList.getStringArray();
        Class c = fInfo.field.getType().getComponentType();

        int len = names.length;
        ret = Array.newInstance(c, len);

        for (int i = 0; i < len; i++) {
          if (names[i] == null) {
            Array.set(ret, i, null);
          } else {
            Object enumVal = Enum.valueOf(c, names[i]);
            Array.set(ret, i, enumVal);
          }
        }
      } else if (code == FieldInfo.TYPE_MAP) {
        // A Map component type is replaced by HashMap, so the array built is a HashMap[]. Each
        // element is read by readMap from its own entry in the nested list; List and Set below
        // follow the same pattern.
        Class c = TypeMap.getArrayType(fInfo.field.getType());
        if (c == Map.class) {
          c = HashMap.class;
        }
        int len = tList.count();
        ret = Array.newInstance(c, len);
        for (int i = 0; i < len; i++) {
          Object val = readMap(event, persister, tList, fInfo);
          Array.set(ret, i, val);
        }
      } else if (code == FieldInfo.TYPE_LIST) {
        Class c = TypeMap.getArrayType(fInfo.field.getType());
        if (c == List.class) {
          c = ArrayList.class;
        }
        int len = tList.count();
        ret = Array.newInstance(c, len);
        for (int i = 0; i < len; i++) {
          Object val = readList(event, persister, tList, fInfo);
          Array.set(ret, i, val);
        }
      } else if (code == FieldInfo.TYPE_SET) {
        Class c = TypeMap.getArrayType(fInfo.field.getType());
        if (c == Set.class) {
          c = HashSet.class;
        }
        int len = tList.count();
        ret = Array.newInstance(c, len);
        for (int i = 0; i < len; i++) {
          Object val = readSet(event, persister, tList, fInfo);
          Array.set(ret, i, val);
        }
      }
      // The nested list goes back to the pool only after every element has been read from it.
      persister.recycleList(tList);
      return ret;
    }
  }

  /**
   * Each row is a 1-D array read from its own entry of the nested list. The result is created on
   * the first row, so a stored array with zero rows comes back as null: count 0 skips the loop and
   * ret stays null.
   */
  private static Object read2DimArray(Event event, EventPersister persister, VList vList, FieldInfo fInfo) {
    VList tList = getTempList(persister, vList);

    if (tList == null) {
      return null;
    }

    int size1 = tList.count();
    Object ret = null;
    for (int i = 0; i < size1; i++) {
      Object subArray = read1DimArray(event, persister, tList, fInfo); // <- calling 1st Dimensional array builder
      if (ret == null) {
        Class c = TypeMap.getArrayType(fInfo.field.getType());
        // Rows are set one by one below, so they are made empty here; a null row stays null.
        ret = Array.newInstance(c, size1, 0);
      }
      Array.set(ret, i, subArray);
    }
    persister.recycleList(tList);
    return ret;
  }

  private static Object read3DimArray(Event event, EventPersister persister, VList vList, FieldInfo fInfo) {
    VList tList = getTempList(persister, vList);

    if (tList == null) {
      return null;
    }

    int size1 = tList.count();
    Object ret = null;
    for (int i = 0; i < size1; i++) {
      Object subArray = read2DimArray(event, persister, tList, fInfo); // <- calling 2nd Dimensional array builder
      if (ret == null) {
        // The outer component type is taken from the first sub-array's runtime class, e.g. an
        // int[][] entry gives an int[][][] result. As in the 2-D case, zero entries yield null.
        ret = Array.newInstance(subArray.getClass(), size1);
      }
      Array.set(ret, i, subArray);
    }
    persister.recycleList(tList);
    return ret;
  }

  private static Object read4DimArray(Event event, EventPersister persister, VList vList, FieldInfo fInfo) {
    VList tList = getTempList(persister, vList);

    if (tList == null) {
      return null;
    }

    int size1 = tList.count();
    Object ret = null;
    for (int i = 0; i < size1; i++) {
      Object subArray = read3DimArray(event, persister, tList, fInfo); // <- calling 3rd Dimensional array builder
      if (ret == null) {
        // Same pattern one dimension up, typed from the first 3-D sub-array.
        ret = Array.newInstance(subArray.getClass(), size1);
      }
      Array.set(ret, i, subArray);
    }
    persister.recycleList(tList);
    return ret;
  }

  private static Object read5DimArray(Event event, EventPersister persister, VList vList, FieldInfo fInfo) {
    VList tList = getTempList(persister, vList);

    if (tList == null) {
      return null;
    }

    int size1 = tList.count();
    Object ret = null;
    for (int i = 0; i < size1; i++) {
      Object subArray = read4DimArray(event, persister, tList, fInfo); // <- calling 4th Dimensional array builder
      if (ret == null) {
        // Same pattern again, typed from the first 4-D sub-array.
        ret = Array.newInstance(subArray.getClass(), size1);
      }
      Array.set(ret, i, subArray);
    }
    persister.recycleList(tList);
    return ret;
  }

  //method handles serialized objects
  private static Object readSerialized(Event event, byte[] bvals) {
    // Null bytes, or an event that skips objects, give null; the caller has already taken the
    // bytes from the list, so alignment holds. Otherwise standard Java deserialization rebuilds
    // the value, and any failure, including an unknown class, is wrapped in XEPException.
    if (bvals == null || event.skipObjects()) {
      return null;
    } else {
      try {
        ByteArrayInputStream bis = new ByteArrayInputStream(bvals);
        ObjectInputStream ois = new ObjectInputStream(bis);
        return ois.readObject();
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * A list is stored as one bytes element holding a nested list of its items, which are read until
   * that list ends, each through the element FieldInfo types[0]. A List field gets an ArrayList;
   * any other declared class needs an accessible no-arg constructor.
   */
  private static List readList(Event event, EventPersister persister, VList vList, FieldInfo fInfo) {
    if (event.skipCollections()) {
      vList.skip(1);
      return null;
    }
    VList tList = getTempList(persister, vList);
    if (tList == null) {
      return null;
    }
    Class c = fInfo.clazz;
    if (c == List.class) {
      c = ArrayList.class;
    }
    List vals = (List) newInstance(c);
    int type = fInfo.types[0].code;
    while (!tList.atEnd()) {
      vals.add((readObjectOrWrapper(event, persister, tList, type, fInfo.types[0])));
    }
    persister.recycleList(tList);
    return vals;
  }

  /**
   * Built like readList, with items added in stored order, so equal items collapse into one.
   */
  private static Object readSet(Event event, EventPersister persister, VList vList, FieldInfo fInfo) {
    if (event.skipCollections()) {
      vList.skip(1);
      return null;
    }
    VList tList = getTempList(persister, vList);
    if (tList == null) {
      return null;
    }
    Class c = fInfo.clazz;
    if (c == Set.class) {
      c = HashSet.class;
    }
    Set vals = (Set) newInstance(c);
    int type = fInfo.types[0].code;
    while (!tList.atEnd()) {
      vals.add((readObjectOrWrapper(event, persister, tList, type, fInfo.types[0])));
    }
    persister.recycleList(tList);
    return vals;
  }

  /**
   * Each map entry is its own nested list holding the key followed by the value, read with
   * types[0] and types[1]. A repeated key keeps the last value, because Map.put replaces it.
   */
  private static Object readMap(Event event, EventPersister persister, VList vList, FieldInfo fInfo) {
    if (event.skipCollections()) {
      vList.skip(1);
      return null;
    }
    VList tList = getTempList(persister, vList);
    if (tList == null) {
      return null;
    }
    Class c = fInfo.clazz;
    if (c == Map.class) {
      c = HashMap.class;
    }
    FieldInfo finfKey = fInfo.types[0];
    FieldInfo finfVal = fInfo.types[1];
    Map vals = (Map) newInstance(c);
    while (!tList.atEnd()) {

      VList ttList = tList.getVList();

      Object key = readObjectOrWrapper(event, persister, ttList, finfKey.code, finfKey);
      Object val = readObjectOrWrapper(event, persister, ttList, finfVal.code, finfVal);
      vals.put(key, val);
    }
    persister.recycleList(tList);
    return vals;
  }

  /**
   * Dispatches one collection or map element by its FieldInfo. Nested objects here honour
   * skipObjects by consuming their element and returning null.
   */
  private static Object readObjectOrWrapper(Event event, EventPersister persister, VList vlist, int type, FieldInfo finf) {
    if (finf.arrayDim > 0) {
      return readArray(event, persister, vlist, finf);
    } else if (type <= FieldInfo.TYPE_MAX_WRAPPER) {
      return readWrapper(vlist, finf);
    } else if (type == FieldInfo.TYPE_OBJECT) {
      if (event.skipObjects()) {
        vlist.skip(1);
        return null;
      }
      return readObjectType(event, persister, vlist, finf);
    } else if (type == FieldInfo.TYPE_MAP) {
      return readMap(event, persister, vlist, finf);
    } else if (type == FieldInfo.TYPE_LIST) {
      return readList(event, persister, vlist, finf);
    } else if (type == FieldInfo.TYPE_SET) {
      return readSet(event, persister, vlist, finf);
    } else {
      throw new XEPException("Unknown type: " + type);
    }
  }

  /**
   * Takes the next element as bytes and wraps it in a borrowed list; null bytes mean a null value.
   * Callers hand the list back with recycleList.
   */
  private static VList getTempList(EventPersister persister, VList vList) {
    byte[] bytes = vList.getBytes();
    if (bytes == null) {
      return null;
    }
    return persister.getList(bytes);
  }

  //read object type
  private static Object readObjectType(Event event, EventPersister persister, VList vList, FieldInfo fInfo) {
    // Flat classes and fields marked embedded keep the object's data inline as a nested list,
    // which is read into a fresh instance using the nested class's field layout.
    ClassInfo classInfo = persister.getClassInfo(fInfo.clazz);
    if (classInfo.flat || fInfo.embedded) {
      //get embedded object
      VList tList = getTempList(persister, vList); //get the vList that contains the actual data

      if (tList == null) {
        return null;
      }

      Object obj = createObject(persister, fInfo.clazz);
      obj = readObject(event, persister, classInfo, tList, obj);
      persister.recycleList(tList);
      return obj;
    }

    //referenced object: the id key values are stored joined by "||"
    if (fInfo.arrayDim != 0) {
      // Inside arrays each reference is wrapped in its own nested list, so that list is unwrapped
      // before the string is read.
      vList = vList.getVList();
    }
    String ref = vList.getString();
    if (ref == null) {
      return null;
    }
    // The reference holds the id key values joined by "||", e.g. "12||A" splits into {"12", "A"}.
    // Those keys fetch the record through the event, and the byte-record readObject rebuilds it,
    // including subclass and hierarchy levels.
    String[] idKeyValues = ref.split("\\|\\|");
    byte[] data = event.getData(classInfo, idKeyValues);
    return readObject(event, persister, classInfo, data, idKeyValues);
  }

  //create a new object, falling back to the implementation class if c can't be instantiated
  private static Object createObject(EventPersister persister, Class c) {
    // Uses the no-arg constructor. If that fails, as it does for an interface or abstract class,
    // Util.getImplementationClass is asked for a concrete class, given c's declaring class, which
    // is null for a top-level class. With no such class, the first failure is rethrown wrapped.
    try {
      return c.newInstance(); // <- creation of a new object
    } catch (Exception ex) {
      Class newClass = Util.getImplementationClass(persister, c.getDeclaringClass(), c);
      if (newClass != null) {
        try {
          return newClass.newInstance();
        } catch (Exception ex2) {
          throw new XEPException(ex2);
        }
      } else {
        throw new XEPException(ex);
      }
    }
  }

  //create new instance: utility
  private static Object newInstance(Class clazz) {
    // Unlike createObject there is no fallback class; any failure is wrapped in XEPException.
    try {
      return clazz.newInstance();
    } catch (Exception ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * The type string is split on "~" and its last name is used, e.g. "~B~C~" splits into {"", "B",
   * "C"} because String.split drops trailing empty strings, which selects C.
   */
  private static ClassInfo getActualType(EventPersister persister, String flatName) {
    String[] pref = flatName.split("~");
    String className = pref[pref.length - 1];
    return persister.getClassInfo(className);
  }

}
