package com.selberix.xep.internal;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.EventPersister;
import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;

import java.util.List;

/**
 * Class for useful methods that are shared between other classes.
 */
public final class Util {

  /**
   * Static buffer to be used for serializing data into bytes before storing in the Cache.
   */
  private static byte[] buffer;

  /**
   * Initializes buffer used for communication with Cache.
   */
  public static void initBuffer() {
    // The buffer is created once and shared by every call; later calls keep the existing array and
    // the marker at byte 12.
    if (buffer == null) {
      // The first 14 bytes form the header; byte 12 holds a fixed marker, byte 13 the function code.
      buffer = new byte[500000000];
      // Only byte 12 is set here, because writeHeader rewrites bytes 0 to 11 and byte 13 on every
      // call.
      buffer[12] = 0x58;
    }
  }

  /**
   * Store data as key:value pair in Global.
   * 
   * @param globalRef Full global reference
   * @param globalRefLen Length of full global reference
   * @param data Data to store in global
   * @param dataLen Length of data
   */
  public static synchronized void remoteStore(final CacheConnection jdbcConnection, final byte[] globalRef,
      final int globalRefLen, final byte[] data, final int dataLen) {
    // The length in the header is the reference length plus the data length, not counting the 14
    // header bytes.
    final int total = dataLen + globalRefLen;
    // The payload always starts at offset 14, directly after the header.
    System.arraycopy(globalRef, 0, buffer, 14, globalRefLen);
    System.arraycopy(data, 0, buffer, globalRefLen + 14, dataLen);
    // The second header field carries the reference length, so the receiver can split the
    // reference from the data that follows it.
    writeHeader((byte) 83, total, globalRefLen, dataLen);
    try {
      jdbcConnection.xepCall(buffer, total);
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * This overload builds the reference itself as ^globalName(fullId), for example ^Person(5), and
   * uses function code 73 instead of 83.
   */
  public static synchronized void remoteStore(final CacheConnection jdbcConnection, final String globalName, final String fullId,
      final byte[] data, final int length) {
    
    // getBytes uses the platform default charset, so the byte length can differ from the character
    // count.
    final byte[] ref = ("^" + globalName + "(" + fullId + ")").getBytes();
    final int refLen = ref.length;
    final int total = length + refLen;
      
    System.arraycopy(ref, 0, buffer, 14, refLen);
    System.arraycopy(data, 0, buffer, refLen + 14, length);
    // Filling the payload before the header works because the two regions do not overlap.
    writeHeader((byte) 73, total, refLen, length);
    try {
      jdbcConnection.xepCall(buffer, total);
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }
  
  /**
   * Make a remote XEP update object call to Caché on the given EventPersister.
   * 
   * @param eventPersister EventPersister to use for call.
   * @param extent Name of the class for the object.
   * @param id ID for the object.
   * @param version Length value passed along with the data.
   * @param data Data in bytes to be stored in Caché.
   * @return String returned by the call.
   * @throws XEPException In case of error during call.
   */
  public static synchronized String remoteUpdate(final CacheConnection jdbcConnection,
      final EventPersister eventPersister, final String extent, final String id, final int version, final byte[] data) {
    // The list comes from the persister's pool and is returned by recycleList once its bytes are
    // copied.
    final VList list = eventPersister.getList();
    list.append(3);
    list.append(extent);
    list.append(id);
    list.append(version);
    list.append(data);
    // This reads the length after all five appends, so it covers the whole encoded list.
    final int len = list.getLength();
    // 8 in the second field matches the "UpdateObject" entry in remoteMethod's code table.
    writeHeader((byte) 70, len, 8, 0);
    System.arraycopy(list.getData(), 0, buffer, 14, len);
    // The list goes back to the pool only after its data is copied into the shared buffer, not
    // before.
    eventPersister.recycleList(list);
    try {
      return asString(eventPersister, jdbcConnection.xepCallReturn(buffer, len));
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * Make a remote XEP get object call to Caché.
   * 
   * @param globalName Name of the global for the object.
   * @param id ID for object.
   * @return byte array containing stored data.
   * @throws XEPException if any error occurs during the call.
   */
  public static synchronized byte[] remoteGetObject(final CacheConnection jdbcconn, final String globalName, final String id) {
    final byte[] ref = ("^" + globalName + "(" + id + ")").getBytes();
    System.arraycopy(ref, 0, buffer, 14, ref.length);
    // With no data, the total length and the reference length are both ref.length.
    writeHeader((byte) 79, ref.length, ref.length, 0);
    try {
      return jdbcconn.xepCallReturn(buffer, ref.length);
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }
  
  /**
   * Make a remote XEP exists call to Caché.
   * 
   * @param globalName Name of the global for the object.
   * @param id ID for object.
   * @return true if object exists, false otherwise.
   * @throws XEPException if any error occurs during the call.
   */
  public static synchronized boolean remoteExists(final CacheConnection jdbcconn, final String globalName, final String id) {
    final byte[] ref = ("^" + globalName + "(" + id + ")").getBytes();
    System.arraycopy(ref, 0, buffer, 14, ref.length);
    writeHeader((byte) 69, ref.length, ref.length, 0);
    try {
      // The object counts as existing only when the call returns exactly 1.
      return (jdbcconn.xepCallError(buffer, ref.length) == 1);
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * Make a remote XEP user class function call to Caché on the given EventPersister.
   * 
   * @param eventPersister EventPersister to use for call.
   * @param functionName Name of the function or procedure to call.
   * @param routineName Name of the routine that holds it.
   * @param props       properties to pass to user class.
   * @return Object returned by the function.
   * @throws XEPException if any error occurs during the call.
   */
  public static synchronized Object remoteFunction(final CacheConnection jdbcconn, final EventPersister eventPersister,
      final String functionName, final String routineName, final Object[] props) {
    
    // Calls aimed at %apiXEP go to remoteMethod, which takes the function name alone.
    if (routineName.equals("%apiXEP")) {
      return remoteMethod(jdbcconn, eventPersister, functionName, props);
    }
   
    final byte[] bytes = writeParameters(eventPersister, functionName, routineName, props);
    final int bytesLen = bytes.length;
    // The second field is 1 for a function with a result, 0 for a procedure, 2 for a void class
    // method and 3 for a class method.
    writeHeader((byte) 77, bytesLen, 1, 0);
    System.arraycopy(bytes, 0, buffer, 14, bytesLen);
    try {
      return asObject(eventPersister, jdbcconn.xepCallReturn(buffer, bytesLen));
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * Make a remote XEP user class procedure call to Caché on the given EventPersister.
   * 
   * @param eventPersister EventPersister to use for call.
   * @param functionName Name of the function or procedure to call.
   * @param routineName Name of the routine that holds it.
   * @param props       properties to pass to user class.
   * @throws XEPException if any error occurs during the call.
   */
  public static synchronized void remoteProcedure(final CacheConnection jdbcconn, final EventPersister eventPersister,
      final String functionName, final String routineName, final Object[] props) {
      
    final byte[] bytes = writeParameters(eventPersister, functionName, routineName, props);
    final int bytesLen = bytes.length;
    writeHeader((byte) 77, bytesLen, 0, 0);
    System.arraycopy(bytes, 0, buffer, 14, bytesLen);
    try {
      jdbcconn.xepCall(buffer, bytesLen);
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * Make a remote XEP method call to Caché on the given EventPersister.
   * 
   * @param eventPersister EventPersister to use for call.
   * @param functionName Name of the XEP method to call.
   * @param props       parameters to pass to the method.
   * @return String returned by the method.
   * @throws XEPException if any error occurs during the call.
   */
  public static synchronized String remoteMethod(final CacheConnection jdbcconn, final EventPersister eventPersister,
      final String functionName, final Object[] props) {
    
    final byte[] bytes = writeParameters(eventPersister, props);
    final int bytesLen = bytes.length;
    
    // Each name maps to a fixed function index from 1 to 16 under code 70; any other name throws
    // before the buffer is touched.
    if (functionName.equals("Handshake")) {
      writeHeader((byte) 70, bytesLen, 1, 0);
    } else if (functionName.equals("GetMetaData")) {
      writeHeader((byte) 70, bytesLen, 2, 0);
    } else if (functionName.equals("CompareTimestamp")) {
      writeHeader((byte) 70, bytesLen, 3, 0);
    } else if (functionName.equals("LoadClass")) {
      writeHeader((byte) 70, bytesLen, 4, 0);
    } else if (functionName.equals("Compile")) {
      writeHeader((byte) 70, bytesLen, 5, 0);
    } else if (functionName.equals("DeleteClass")) {
      writeHeader((byte) 70, bytesLen, 6, 0);
    } else if (functionName.equals("DeleteObject")) {
      writeHeader((byte) 70, bytesLen, 7, 0);
    } else if (functionName.equals("UpdateObject")) {
      writeHeader((byte) 70, bytesLen, 8, 0);
    } else if (functionName.equals("DeleteExtent")) {
      writeHeader((byte) 70, bytesLen, 9, 0);
    } else if (functionName.equals("IsExtentEmpty")) {
      writeHeader((byte) 70, bytesLen, 10, 0);
    } else if (functionName.equals("CleanUpExtent")) {
      writeHeader((byte) 70, bytesLen, 11, 0);
    } else if (functionName.equals("StartIndexing")) {
      writeHeader((byte) 70, bytesLen, 12, 0);
    } else if (functionName.equals("StopIndexing")) {
      writeHeader((byte) 70, bytesLen, 13, 0);
    } else if (functionName.equals("WaitForIndexing")) {
      writeHeader((byte) 70, bytesLen, 14, 0);
    } else if (functionName.equals("InsertObjectNoId")) {
      writeHeader((byte) 70, bytesLen, 15, 0);
    } else if (functionName.equals("InsertObject")) {
      writeHeader((byte) 70, bytesLen, 16, 0);
    } else {
      throw new RuntimeException("Unknown XEP function.");
    }
    // The header is written first and the payload is copied only after the name check succeeds.
    System.arraycopy(bytes, 0, buffer, 14, bytesLen);
    try {
      return asString(eventPersister, jdbcconn.xepCallReturn(buffer, bytesLen));
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * Writes int into buffer at the given place using little endian encoding.
   * 
   * @param offset Offset in buffer at which to put the int.
   * @param value  Int value to write.
   */
  private static void write4ByteInt(final int offset, final int value) {
    // Little-endian byte order, so 500 is written as F4 01 00 00.
    buffer[offset] = (byte) value;
    buffer[offset + 1] = (byte) (value >> 8);
    buffer[offset + 2] = (byte) (value >> 16);
    buffer[offset + 3] = (byte) (value >> 24);
  }

  /**
   * Writes header block at beginning of interface buffer.
   * 
   * @param staticByte    Function code for interface buffer.
   * @param bytes         Total number of bytes
   * @param extraOne      User defined flag
   * @param extraTwo      User defined flag
   */
  private static void writeHeader(final byte staticByte, final int bytes, final int extraOne, final int extraTwo) {
    // Byte 13 holds the function code, and byte 12 keeps the marker set in initBuffer.
    buffer[13] = staticByte;
    write4ByteInt(0, bytes);
    write4ByteInt(4, extraOne);
    write4ByteInt(8, extraTwo);
  }
  
  /**
   * Reads a string from the given bytes.
   * 
   * @param bytes Byte data from interface
   * @return String from the data.
   */
  private static String asString(final EventPersister eventPersister, final byte[] bytes) {
    final VList aList = eventPersister.getList(bytes);
    final String result = aList.getString();
    eventPersister.recycleList(aList);
    return result;
  }

  /**
   * Reads an object from the given bytes.
   * 
   * @param bytes Byte data from interface
   * @return Object from the data.
   */
  private static Object asObject(final EventPersister eventPersister, final byte[] bytes) {
    final VList aList = eventPersister.getList(bytes);
    final Object result = aList.getObject();
    eventPersister.recycleList(aList);
    return result;
  }

  /**
   * Writes parameters for the function to a byte array. 
   * 
   * @param functionClass First name written to the list.
   * @param function Second name written to the list.
   * @param parameters Parameters to write, may be null.
   * @return A byte array with the parameters.
   */
  private static byte[] writeParameters(final EventPersister eventPersister, final String functionClass, final String function,
      final Object[] parameters) {
    final VList aList = eventPersister.getList();
    aList.append(functionClass);
    aList.append(function);
    // A null parameter array is written as a count of 0, so the receiver always reads a count.
    if (parameters == null) {
      aList.append(0);
    } else {
      aList.append(parameters.length);
      for (int i = 0; i < parameters.length; i++) {
        aList.append(parameters[i]);
      }
    }
    // The data is copied out because the pooled list is reused after recycleList.
    final byte[] result = aList.copyData();
    eventPersister.recycleList(aList);
    return result;
  }

  /**
   * Writes parameters for the function to a byte array. 
   * 
   * @param parameters Parameters to write.
   * @return A byte array with the parameters.
   */
  private static byte[] writeParameters(final EventPersister eventPersister, final Object[] parameters) {
    final VList aList = eventPersister.getList();
    // Unlike the four-argument overload, this one needs a non-null array.
    aList.append(parameters.length);
    for (int i = 0; i < parameters.length; i++) {
      aList.append(parameters[i]);
    }
    final byte[] result = aList.copyData();
    eventPersister.recycleList(aList);
    return result;
  }

  /**
   * Call the name class method with the given arguments and return 
   * the result.
   * 
   * @param eventPersister EventPersister to call class method on.
   * @param className Name of class containing the method.
   * @param methodName Actual method name.
   * @param parameters Array of parameters to pass to method.
   * @return Object returned by method call.
   */
  public static synchronized Object remoteClassMethod(final CacheConnection jdbcconn, final EventPersister eventPersister,
      final String className, final String methodName, final Object[] parameters) {

    final byte[] bytes = writeParameters(eventPersister, className, methodName, parameters);
    final int bytesLen = bytes.length;
    writeHeader((byte) 77, bytesLen, 3, 0);
    System.arraycopy(bytes, 0, buffer, 14, bytesLen);
    try {
      return asObject(eventPersister, jdbcconn.xepCallReturn(buffer, bytesLen));
    } catch (final Exception ex) {
      // Only the message is passed on, so the original cause is not kept.
      throw new XEPException(ex.getMessage());
    }
  }

  /**
   * Call the name class method with the given arguments and do not 
   * return an objects.
   * 
   * @param className Name of class containing the method.
   * @param methodName Actual method name.
   * @param parameters Array of parameters to pass to method.
   */
  public static synchronized void remoteVoidClassMethod(final CacheConnection jdbcconn, final EventPersister eventPersister,
      final String className, final String methodName, final Object[] parameters) {
    
    final byte[] bytes = writeParameters(eventPersister, className, methodName, parameters);
    final int bytesLen = bytes.length;
    writeHeader((byte) 77, bytesLen, 2, 0);
    System.arraycopy(bytes, 0, buffer, 14, bytesLen);
    try {
      jdbcconn.xepCall(buffer, bytesLen);
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }
  
  /**
   * Make a remote XEP bulk store call to Caché on the given EventPersister.
   * 
   * @param eventPersister EventPersister to use for call.
   * @param ref Global reference bytes.
   * @param data Serialized objects to be stored in Caché.
   * @return IDs for the saved objects.
   * @throws XEPException in case of remote error.
   */
  public static long[] bulkRemoteStore(final CacheConnection jdbcConnection, final EventPersister eventPersister,
      final byte[] ref, final List<byte[]> data) {
    
    final int size = data.size();
    final int refLen = ref.length;
    System.arraycopy(ref, 0, buffer, 14, refLen);
    // Each object is written as a 4-byte length followed by its bytes.
    int currentOffset = refLen + 14;
    for (int i = 0; i < size; i++) {
      final byte[] add = data.get(i);
      final int addLen = add.length;
      VList.write4ByteInt(buffer, currentOffset, addLen);
      System.arraycopy(add, 0, buffer, currentOffset + 4, addLen);
      currentOffset += addLen + 4;
    }
    // currentOffset includes the 14 header bytes, which the length field does not count, as in
    // the other calls; the third field is the object count.
    writeHeader((byte) 66, currentOffset - 14, refLen, size);

    try {
      final byte[] response = jdbcConnection.xepCallReturn(buffer, currentOffset - 14);
      final VList aList = eventPersister.getList(response);
      final long oidOne = aList.getLong();
      final long oidN = aList.getLong();
      // The reply gives the first and last IDs, one for each object. For example, 10 and 12 with
      // size 3 pass.
      if (oidN - oidOne != size - 1) {
        throw new XEPException("Error storing data.");
      }
      final long[] oids = new long[size];
      // For size 1, index 0 is also size - 1, so oidN overwrites oidOne.
      oids[0] = oidOne;
      oids[size - 1] = oidN;
      // The middle IDs are assumed to follow one another, counting up from oidOne.
      for (int i = 1; i < size - 1; i++) {
        oids[i] = oidOne + i;
      }
      return oids;
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * Call apiXEP with tag and arguments.
   * 
   * @param eventPersister EventPersister to use for call.
   * @param apiTag apiTag of user class to call.
   * @param args Arguments for user class call.
   * @throws XEPException if there is an error on the Cache side during execution.
   */
  public static void callApiXEP(final EventPersister eventPersister, final String apiTag, final Object... args) {
    final String error = (String) eventPersister.callFunction(apiTag, "%apiXEP", args);
    // A null or empty reply means success; any other text becomes the exception message.
    if (error == null || error.equals("")) {
      return;
    }
    throw new XEPException(error);
  }

  /**
   * Load class text on the server, passed in chunks of 30000 characters.
   * 
   * @param eventPersister EventPersister to use for call.
   * @param theClass Class text to load.
   */
  static void loadClass(final EventPersister eventPersister, final String theClass) {
    // The text is split into up to five 30000-character pieces, and unused slots are sent as "".
    // For example, a length of 70000 gives pieces 0-30000, 30000-60000 and 60000-70000.
    if (theClass.length() < 30000) {
      Util.callApiXEP(eventPersister, "LoadClass", theClass, "", "", "", "");
      return;
    }
    if (theClass.length() < 60000) {
      Util.callApiXEP(eventPersister, "LoadClass", theClass.substring(0,30000), theClass.substring(30000), "", "", "");
      return;
    }
    if (theClass.length() < 90000) {
      Util.callApiXEP(eventPersister, "LoadClass", theClass.substring(0,30000), theClass.substring(30000, 60000), theClass.substring(60000), "", "");
      return;
    }
    if (theClass.length() < 120000) {
      Util.callApiXEP(eventPersister, "LoadClass", theClass.substring(0,30000), theClass.substring(30000, 60000), theClass.substring(60000,90000), theClass.substring(90000), "");
      return;
    }
    if (theClass.length() < 150000) {
      Util.callApiXEP(eventPersister, "LoadClass", theClass.substring(0,30000), theClass.substring(30000, 60000), theClass.substring(60000,90000), theClass.substring(90000,120000), theClass.substring(120000));
      return;
    }
    // Texts of 150000 characters or more are rejected.
    throw new XEPException("Class text too long.");
  }

  /**
   * Get Java class which implements the given class, using the persister's interface resolver.
   * 
   * @return Implementation class, or null if there is no resolver.
   */
  static Class getImplementationClass(final EventPersister persister, final Class declaringClass, final Class type) {
    final InterfaceResolver implementationResolver = persister.getInterfaceResolver();
    if (implementationResolver == null) {
      return null;
    }
    // Passing null as the second argument asks the resolver without a field name.
    return implementationResolver.getImplementationClass(declaringClass, null, type);
  }
}
