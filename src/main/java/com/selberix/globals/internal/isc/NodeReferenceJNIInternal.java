/*
 * Extends the JNI node reference with native operations for list-valued nodes, objects stored by
 * id, byte regions, queries, delimiters, type metadata and connection modes. Nearly every instance
 * method passes the inherited __impl handle to a matching native method and returns its result
 * unchanged, so a live handle is a precondition of each call. Constructors that take a connection
 * handle hand it to the superclass. The class-name constructors also bind the new handle to a
 * class name and then reset the subscript count to 0 and the lock timeout to 10. setFromRegion
 * with subscripts extends the node only for one native call.
 */
package com.selberix.globals.internal.isc;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.ValueList;
import com.selberix.globals.impl.ValueListImpl;
import com.selberix.globals.internal.NodeReferenceJNI;
import com.selberix.globals.internal.ValueListJNI;

public class NodeReferenceJNIInternal extends NodeReferenceJNI {

  /**
   * Range size that the one-argument setECPMode passes to native code; the two-argument form lets
   * the caller choose it instead.
   */
  private final static int defaultECPModeRangeSize = 1000000;

  NodeReferenceJNIInternal() { super(); }

  NodeReferenceJNIInternal(String name) { super(name); }

  /**
   * The boolean is never read; it only tells this class-name constructor apart from the
   * global-name constructor that also takes one String.
   */
  NodeReferenceJNIInternal(String className, boolean dummy) {
    super();
    // The native handle made by super() is bound to the class name first, and only then are the
    // subscript count and lock timeout reset on the Java side.
    initClassNodeReferenceImpl(__impl, className);
    __subscriptCount=0;
    __lockTimeout=10;
  }

  /**
   * Same steps as the class-name constructor above, but the handle is created on the given
   * connection handle.
   */
  NodeReferenceJNIInternal(long connectionImpl, String className, boolean dummy) {
    super(connectionImpl);
    initClassNodeReferenceImpl(__impl, className);
    __subscriptCount=0;
    __lockTimeout=10;
  }

  NodeReferenceJNIInternal(long connectionImpl) { super(connectionImpl); }

  NodeReferenceJNIInternal(long connectionImpl, String name) { super(connectionImpl, name); }

  /**
   * Sets the global name without validating it.
   *
   * @param name the new global name
   */
  public void setNameNoValidate(String name) { 
    // Null is refused here with code 403 so it never reaches native code; no other check is made
    // on the name.
    if(name == null) {throw new GlobalsException("Name passed to NodeReference.setNameNoValidate is null", 403);}
    setNameNoValidateImpl(__impl, name); 
  }

  public long setNextSubNodeAsList(String delimitedString, char delimiter) { return setNextSubNodeAsListImpl(__impl, delimitedString, delimiter); }

  public long setNextSubNodeAsList(String delimitedString) { return setNextSubNodeAsListImpl(__impl, delimitedString); }

  public long setNextSubNodeAsList(String[] stringArray) { return setNextSubNodeAsListImpl(__impl, stringArray); }

  public long setNextSubNodeAsList(Object obj) { return setNextSubNodeAsListImpl(__impl, obj); }

  /**
   * Calls the single-object native method once per element, so retval[i] holds the result for
   * objects[i]. Null or empty input returns null, not an empty array.
   */
  public long[] setNextSubNodeAsList(Object[] objects) { 
    if((objects == null) || (objects.length == 0)) {return null;}
    long[] retval = new long[objects.length];
    for(int ii=0; ii<objects.length; ii++) {retval[ii] = setNextSubNodeAsListImpl(__impl, objects[ii]);}
    return retval;
  }

  public long setNextSubNode(ValueList list) { 
    // A null list returns 0 without any native call.
    if(list != null) {
    	// A ValueListImpl goes to the native overload that takes the object itself. Any other
    	// ValueList must be a ValueListJNI, and its native handle is passed instead.
    	if(list instanceof ValueListImpl) {
    		return setNextSubNodeImpl(__impl, (ValueListImpl) list);
    	} else {
    		return setNextSubNodeImpl(__impl, ((ValueListJNI) list).impl());
    	}
    }else{
    	return 0;
    }
  }

  public long setNextSubNode(byte[] byteArray, int offset, int length) { 
    // A null array or a zero length returns 0 without a native call; offset and a negative length
    // are passed to native code unchecked.
    if((byteArray == null) || (length == 0)) {return 0;}
    return setNextSubNodeImpl(__impl, byteArray, offset, length);
  }

  public void setFromRegion(byte[] byteArray, int offset, int length) { setBytesFromRegionImpl(__impl, byteArray, offset, length); }

  /**
   * Appends the subscripts for this one write. The finally block then sets the native subscript
   * count back from __subscriptCount, so the reference returns to its node even when the write
   * throws.
   */
  public void setFromRegion(byte[] byteArray, int offset, int length, Object ... subscripts) {
    try {
      appendTemporarySubscripts(subscripts);
      setBytesFromRegionImpl(__impl, byteArray, offset, length);
    }finally {
      setSubscriptCountImpl(__impl, __subscriptCount);
    }
  }

  public void update(Object obj) { updateImpl(__impl, obj); }

  public Object getObjectById(long id, Object obj) { return getObjectByIdImpl(__impl, id, obj); } 

  public Object getCurrentObject(Object obj) { return getCurrentObjectImpl(__impl, obj); } 

  public void updateObject(long id, Object obj) { updateObjectImpl(__impl, id, obj); }

  public void deleteObject(long id) { deleteObjectImpl(__impl, id); }

  public String getDelimitedStringFromList(char delimiter) { return getDelimitedStringFromListImpl(__impl, delimiter); }

  public String getDelimitedStringFromList() { return getDelimitedStringFromListImpl(__impl); }

  public void setAsList(String delimitedString, char delimiter) { setAsListImpl(__impl, delimitedString, delimiter); }

  public void setAsList(String delimitedString) { setAsListImpl(__impl, delimitedString); }

  public void setAsList(String[] stringArray) { setAsListImpl(__impl, stringArray); }

  public void setAsList(Object obj) { setAsListImpl(__impl, obj); }

  public String[] getArrayFromList() { return getArrayFromListImpl(__impl); }

  public void setProjection(int[] fieldList) { setProjectionImpl(__impl, fieldList); }

  public void setFieldDelimiter(char delimiter) { setFieldDelimiterImpl(__impl, delimiter); }

  public long importFile(String filePathname, String lineDelimiter) { return importFileImpl(__impl, filePathname, lineDelimiter); }

  public long importFile(String filePathname) { return importFileImpl(__impl, filePathname); }

  public void setTypeInfo(TypeInfo typeInfo) { setTypeInfoImpl(__impl, typeInfo); }

  public void setCollectionDelimiter(char delimiter) { setCollectionDelimiterImpl(__impl, delimiter); }

  public void setFilter(byte[] filter) { setFilterImpl(__impl, filter); }

  public void setArrayCardinality(int cardinalityOffset, int arrayOffset) { setArrayCardinalityImpl(__impl, cardinalityOffset, arrayOffset); }

  public byte[] getByteArray() { return getBytesImpl(__impl); }

  /**
   * Wraps the native query handle in a QueryJNI; every later query call goes through that object.
   */
  public Query createQuery() { return new QueryJNI(createQueryImpl(__impl)); }

  public void useMachineNameSubscript(boolean value) { useMachineNameSubscriptImpl(__impl, value); }

  /**
   * These three static natives take no handle, so they set defaults that are not tied to any one
   * reference.
   */
  public native static void setDefaultTupleDelimiter(String delimiter);
  
  public native static void setDefaultFieldDelimiter(char delimiter);
  
  public native static void setDefaultCollectionDelimiter(char delimiter);

  /**
   * Example: setECPMode(1) sends rangeSize 1000000.
   */
  public void setECPMode(int enable) { setECPModeImpl(__impl, enable, defaultECPModeRangeSize); }
      
  public void setECPMode(int enable, int rangeSize) { setECPModeImpl(__impl, enable, rangeSize); }

  public void setNamespace(String namespace) { setNamespaceImpl(__impl, namespace); }

  /**
   * Each native method below takes the reference's handle as its first argument.
   */
  native void initClassNodeReferenceImpl(long impl, String className);

  native long setNextSubNodeAsListImpl(long impl, String delimitedString, char delimiter);

  native long setNextSubNodeAsListImpl(long impl, String delimitedString);

  native long setNextSubNodeAsListImpl(long impl, String[] stringArray);

  native long setNextSubNodeAsListImpl(long impl, Object obj);

  native long[] setNextSubNodeAsListImpl(long impl, Object[] objects);

  native long setNextSubNodeImpl(long impl, long valueListImpl);

  native long setNextSubNodeImpl(long impl, byte[] byteArray, int offset, int length);

  native long setNextSubNodeImpl(long impl, ValueListImpl valueListImpl);

  native void setBytesFromRegionImpl(long impl, byte [] byteArray, int offset, int length);

  native void updateImpl(long impl, Object obj);

  native Object getObjectByIdImpl(long impl, long id, Object obj);

  native Object getCurrentObjectImpl(long impl, Object obj);

  native void updateObjectImpl(long impl, long id, Object obj);

  native void deleteObjectImpl(long impl, long id);

  native String getDelimitedStringFromListImpl(long impl, char delimiter);

  native String getDelimitedStringFromListImpl(long impl);

  native void setAsListImpl(long impl, String delimitedString, char delimiter);

  native void setAsListImpl(long impl, String delimitedString);

  native void setAsListImpl(long impl, String[] stringArray);

  native void setAsListImpl(long impl, Object obj);

  native String[] getArrayFromListImpl(long impl);

  native void setProjectionImpl(long impl, int[] fieldList);

  native void setFieldDelimiterImpl(long impl, char delimiter);

  native long importFileImpl(long impl, String filePathname, String lineDelimiter);

  native long importFileImpl(long impl, String filePathname);

  /**
   * Receives the TypeInfo typed as Object.
   */
  native void setTypeInfoImpl(long impl, Object typeInfo);

  native void setCollectionDelimiterImpl(long impl, char delimiter);

  native void setFilterImpl(long impl, byte[] filter);

  native void setArrayCardinalityImpl(long impl, int cardinalityOffset, int arrayOffset);

  native long createQueryImpl(long impl);

  private native void useMachineNameSubscriptImpl(long impl, boolean value);
  
  private native void setECPModeImpl(long impl, int enable, int rangeSize);

  private native void setNamespaceImpl(long impl, String namespace);
  
  private native void setNameNoValidateImpl(long impl, String name);
}
