package com.selberix.xep;

import com.selberix.globals.internal.isc.ConnectionContextInternal;
import com.selberix.globals.internal.isc.GlobalsConnectionJNIInternal;
import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.jdbc.CacheConnection;
import com.selberix.util.ImportClassLoader;
import com.selberix.util.MachineInfo;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.FieldInfo;
import com.selberix.xep.internal.Generator;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This is the XEP manager for creating XEP connections and event objects.
 *
 */
public final class EventPersister {

  private String protocolVersion="0";
  private String serverLocale;
  private boolean closed;
  private boolean isUnicode;
  /** True if this connection is local (SPCHOST), false if it is remote. */
  private boolean local = true;
  private ClassLoader classLoader = null;

  /** Used for creating table definitions. */
  private Generator generator = null;

  private Map<Class, ClassInfo> classInfo;
  private Queue<VList> vListQueue;
  private Map<Class, NodeReferenceJNIInternal> nodeMap;

  private InterfaceResolver interfaceResolver = null;
  GlobalsConnectionJNIInternal globalsConnection;

  /** Valid only if this is a remote connection. */
  CacheConnection jdbcConnection = null;

  boolean queryTypeJNI=false;

  /**
   * Create an uninitialized XEP manager.  To connect, <br>
   *%codeblockStart
   * EventPersister m = new EventPersister();
   * m.connect(namespace, username, password);
   *%codeblockEnd
   */
  public EventPersister(){
    closed=true;
    vListQueue = new ConcurrentLinkedQueue<VList>();
    classInfo = new ConcurrentHashMap<Class, ClassInfo>();
    nodeMap = new ConcurrentHashMap<Class, NodeReferenceJNIInternal>();
  }

  /**
   * Connect over TCP/IP to a namespace on the given host and port with the given
   * username and password.
   * 
   * @param host Host name of the server.
   * @param port TCP/IP port of the server.
   * @param namespace Namespace to which to connect.
   * @param username Username for connecting to the server.
   * @param password Password for the given username.
   */
  public final void connect(String host, int port, String namespace, String username, String password){
    Util.initBuffer();
    validateStringParameter(host, "host");
    // SPCHOST names the local connection, which must use the three-argument connect.
    if(host.equalsIgnoreCase("SPCHOST")){
      throw new XEPException("This flavor of connect is for TCP/IP connections only. Use the alternate overloading for local connections.");
    }
    validateStringParameter(namespace, "namespace");
    try{
      // An open remote connection makes a repeated connect a no-op instead of an error.
      if(jdbcConnection!= null && !jdbcConnection.isClosed()){
        return;
      }
      Class.forName("com.selberix.jdbc.CacheDriver");
      String url = "jdbc:Cache://" + host + ":" + port + "/" + namespace;
      jdbcConnection=(CacheConnection)DriverManager.getConnection(url, username, password);
      isUnicode = jdbcConnection.isServerUnicode();
      serverLocale = jdbcConnection.getServerLocale();
      local = false;
      handshake();
      closed=false;
    } catch (Exception ex) {
      // A failed connect leaves no open connection behind, so a later connect tries again.
      if(jdbcConnection != null){
        try {
          jdbcConnection.close();
        } catch (Exception e) {
        }
      }
      throw new XEPException(ex);
    }
  }

  /**
   * Connect locally to a namespace with the given username and password.
   * 
   * @param namespace Namespace to which to connect.
   * @param username Username for connecting to the server.
   * @param password Password for the given username.
   */
  public final synchronized void connect(String namespace, String username, String password){
    validateStringParameter(namespace, "namespace");
    if(!closed){
      throw new XEPException("Cannot connect, already connected.");
    }
    if (globalsConnection == null) {
        globalsConnection = ConnectionContextInternal.getConnection();
    }

    globalsConnection.connect(namespace, username, password);
    local = true;

    // Handshake runs before closed is cleared, so a failing handshake leaves the persister marked
    // closed.
    handshake();

    // Globals connection is set and connected at this point, so we are not closed.
    closed = false;
    jdbcConnection = (CacheConnection)globalsConnection.getJDBCConnection();
  }

  /**
   * Close the connection on a persister object.
   */
  public final void close(){
    // Closing twice is harmless; the second call returns at once.
    if(closed){
      return;
    }
    if(jdbcConnection != null){
      try {
            jdbcConnection.close();
      } catch (Exception ex) {
          throw new XEPException(ex);
      }
    }
    // Node references belong to the local globals connection, so they are closed before it and the
    // map cleared so a reconnect creates fresh nodes.
    if(local){
      Iterator i = nodeMap.values().iterator();
      NodeReferenceJNIInternal node;
      while(i.hasNext()){
        node = (NodeReferenceJNIInternal)i.next();
        node.close();
      }
      nodeMap.clear();
      if (globalsConnection != null) {
          globalsConnection.close();
      }
    }
    closed=true;
  }

  /**
   * Call a stored procedure on the server.
   * 
   * @param procedureName
   * @param routineName
   * @param args
   */
  public final void callProcedure(String procedureName, String routineName, Object... args){
    checkIfClosed();
    if (local) {
        globalsConnection.callProcedure(procedureName, routineName, args);
    } else {
        Util.remoteProcedure(jdbcConnection, this, procedureName, routineName, args);
    }
  }

  /**
   * Call a stored function on the server.
   * 
   * @param functionName
   * @param routineName
   * @param args
   * @return
   */
  public final Object callFunction(String functionName, String routineName, Object... args){
    // Unlike callProcedure, this does not check for a closed persister first.
    if (local) {
        return globalsConnection.callFunction(functionName, routineName, args);
    } else {
        return Util.remoteFunction(jdbcConnection, this,  functionName, routineName, args);
    }
  }

  /**
   * Call a class method.  This is a convenience method for calling signed as well as void class
   * methods.  For void class methods, you should use versions of this type of call that do not
   * return any arguments.
   * If you are calling a signed class method, represent the return value argument as a null argument.
   * @param className
   * @param methodName
   * @param args These arguments are sent to the server and correspond to ByRef parameters in COS.  
   * There can be 0 or more trailing nulls to represent a return value argument. However, no 
   * non-null arguments can be right of a null argument.
   * @return A single value, if null was passed to one of the ByRef parameters.  The value returned is the
   * return value of the method.
   */
  public Object callClassMethod(String className, String methodName, Object...args){
      if(local){
          return globalsConnection.callClassMethod(className, methodName, args);
      }else{
          args = checkClassMethodArguments(args);
          return Util.remoteClassMethod(jdbcConnection, this, className, methodName, args);
      }
  }

  /**
   * Call a void class method.  This is a convenience method for calling void class
   * methods.  For signed class methods, you should use versions of this type of call that return
   * the method's result.
   * This call does not return any arguments.
   * @param className
   * @param methodName
   * @param args These arguments are sent to the server and correspond to ByRef parameters in COS.  
   * There can be 0 or more trailing nulls to represent a return value argument. However, no 
   * non-null arguments can be right of a null argument.
   */
  public void callVoidClassMethod(String className, String methodName, Object...args){
      if(local){
          globalsConnection.callVoidClassMethod(className, methodName, args);
      }else{
          args = checkClassMethodArguments(args);
          Util.remoteVoidClassMethod(jdbcConnection, this, className, methodName, args);
      }
      
  }

  /**
   * Create an Event with index mode Event.INDEX_MODE_ASYNC_ON.
   * 
   * @param className Name of the class for which to create an Event object.
   * @return Event object corresponding to the specified class name.
   */
  public final synchronized Event getEvent(String className){
    checkIfClosed();
    validateStringParameter(className, "class name");
    if(local){
        return new LocalEvent(this, className, Event.INDEX_MODE_ASYNC_ON);
    }else {
        return new RemoteEvent(this, className, Event.INDEX_MODE_ASYNC_ON);
    }
  }

  /**
   * Create an Event with the given index mode.
   * 
   * @param className Name of the class for which to create an Event object.
   * @param indexMode Index creation mode.
   * @return Event object corresponding to the specified class name.
   */
  public final synchronized Event getEvent(String className, int indexMode){
    checkIfClosed();
    validateStringParameter(className, "class name");
    if (local) {
        return new LocalEvent(this, className, indexMode);
    } else {
        return new RemoteEvent(this, className, indexMode);
    }
  }

  /**
   * (for XEP internal use only)
   * @return The JDBC connection corresponding to this XEP connection
   */
  public final Connection getJDBCConnection() {
    // If the JDBC connection was closed, a new one is taken from the globals connection; this path
    // assumes globalsConnection exists.
    if (closed) {
      throw new XEPException("The underlying connection is closed.");
    }
    try {
      if (jdbcConnection==null || jdbcConnection.isClosed()) {
          jdbcConnection = (CacheConnection) globalsConnection.getJDBCConnection();
      }
    } catch (SQLException ex) {
      throw new XEPException(ex);
    }
    return jdbcConnection;
  }

  public final com.selberix.globals.Connection getConnection() {
      return globalsConnection;
  }

   /**
   * Method returns a set of COS class file names corresponding either to the passed
   * in class or all the domain classes in a jar file.
   * The corresponding class files are then imported into the server.
   * If the domain classes export indices or class methods, 
   * these are also created. This form of importSchema creates extent tables including referencing classes.
   * 
   * @param classOrJarFileName A Java .class file or .jar file containing Java domain classes.
   * @return A string array containing the name of the class files created.
   */
  public final synchronized String[] importSchema(String classOrJarFileName){
    validateStringParameter(classOrJarFileName, "class or jar file name");
    return importSchema(getClassesFromJar(classOrJarFileName), true);
  }

  /**
   * Method returns a set of COS class file names corresponding either to the passed
   * in class or all the domain classes in a jar file.
   * The corresponding class files are then imported into the server.
   * If the domain classes export indices or class methods, 
   * these are also created. This form of importSchemaFull creates extent tables including referencing classes.
   * 
   * @param classOrJarFileName A Java .class file or .jar file containing Java domain classes.
   * @return A string array containing the name of the class files created.
   */
  public final synchronized String[] importSchemaFull(String classOrJarFileName){
    validateStringParameter(classOrJarFileName, "class or jar file name");
    return importSchema(getClassesFromJar(classOrJarFileName), false);
  }

  /**
   * Given a passed in Java class array of domain classes,
   * convert them into COS class files including referencing classes
   * and create the corresponding class files on the server.
   * If the domain classes export indices or class methods, 
   * these are also created.
   * 
   * @param classes A string array of Java domain class names.
   * @return A string array of COS class file names generated from the passed in Java classes.
   */
  public final synchronized String[] importSchemaFull(String[] classes) {
    return importSchema(classes, false);
  }

  /**
   * Create the metadata for a given Java class and load the corresponding
   * classes onto the server.
   * If the domain classes export indices or class methods, 
   * these are also created.
   * This form of importSchema creates extent tables including referencing classes.
   * 
   * @param classes A string array of Java domain class names.
   * @return A string array of COS class file names generated from the passed in Java classes.
   */
  public final synchronized String[] importSchema(String[] classes) {
      return importSchema(classes, true);
  }

  /**
   * Set the ClassLoader to be used for loading the Java class used for the given
   * Event
   */
  public final synchronized void setClassLoader(ClassLoader loader){
    this.classLoader = loader;
  }

  /**
   * Set the InterfaceResolver to be used for the given persister with Java objects
   * that reference interfaces.
   */
  public final synchronized void setInterfaceResolver(InterfaceResolver interfaceResolver){
    this.interfaceResolver = interfaceResolver;
  }
  /**
   * Get the InterfaceResolver for this persister
   */
  public InterfaceResolver getInterfaceResolver(){
      return this.interfaceResolver;
  }

  /**
   * Refactor the table mapping to the given class.
   * @param className
   */
  public final void refactorEvent(String className){
    checkIfClosed();
    validateStringParameter(className, "class name");
    if (generator == null) {
        generator = new Generator(this);
    }
    Class clazz = loadClass(className);
    validateSchema(clazz);
  }

  /**
   * Delete the extent of the given class on the server.
   *
   * @param className
   */
  public void deleteExtent(String className) {
    checkIfClosed();
    validateStringParameter(className, "class name");
    Util.callApiXEP(this, "DeleteExtent", className);
  }

  /**
   * Delete the given class on the server.
   *
   * @param className
   */
  public void deleteClass(String className) {
    checkIfClosed();
    validateStringParameter(className, "class name");
    Util.callApiXEP(this, "DeleteClass", className);
  }

  /**
   * Start a transaction. For remote connections, this turns off auto-commit.
   */
  public final void startTransaction() {
    checkIfClosed();
    if (local) {
      globalsConnection.startTransaction();
    } else {
      try {
        jdbcConnection.setAutoCommit(false);
      } catch (SQLException ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Commit the current transaction.
   *
   */
  public final void commit() {
    checkIfClosed();
    if (local) {
      globalsConnection.commit();
    } else {
      try {
        jdbcConnection.commit();
      } catch (SQLException ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Rollback the current transaction.
   *
   */
  public final void rollback() {
    checkIfClosed();
    if (local) {
      globalsConnection.rollback();
    } else {
      try {
        jdbcConnection.rollback();
      } catch (SQLException ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Roll back the transaction to the given level.
   *
   * @param level Level to which to roll back the transaction.
   */
  public final void rollback(int level) {
    checkIfClosed();
    if (local) {
      globalsConnection.rollback(level);
    } else {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Retrieve the current transaction level.
   * 
   * @return Current transaction level.
   */

  public final int getTransactionLevel() {
    checkIfClosed();
    if (local) {
      return globalsConnection.transactionLevel();
    } else {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  final long insertObject(String gblName, byte[] dat) {
     // Local calls answer an Integer, remote ones (read back as a string) its text.
     int ret = Integer.parseInt(String.valueOf(callFunction("InsertObjectNoId", "%apiXEP", gblName, dat)));
     // The server reports failure as -1; any other value is the new object's ID.
     if (ret == -1) {
       throw new XEPException("Error inserting data.");
     }
     return ret;
  }

  final void insertObject(String gblName, byte[] idList, byte[] dat) {
    String error = (String)callFunction("InsertObject", "%apiXEP", gblName, idList, dat);
    // An empty string from the server means success; anything else is the error text.
    if(!error.equals("")){
      throw new XEPException(error);
    }
  }

  /**
   * ID keys are inherited: if this class defines none, the nearest superclass with a descriptor
   * and keys supplies them and they are cached here. Returns null for unregistered classes or when
   * Object is reached.
   */
  FieldInfo[] getIdKeys(Class clazz){
    ClassInfo classDescriptor;
    classDescriptor = classInfo.get(clazz);
    if(classDescriptor == null){
      return null;
    }
    // Locking the descriptor makes the lazy fill of idKeys single-writer per class.
    synchronized(classDescriptor){
      FieldInfo[] idKeys = classDescriptor.idKeys;
      if(idKeys == null){
        Class superClass = clazz.getSuperclass();
        if(superClass == Object.class){
          return null;
        }
        idKeys = getIdKeys(superClass);
        if(idKeys != null){
          classDescriptor.idKeys = idKeys;
        }
      }
      return idKeys;
    }
  }

  String getCOSClassName(Class clazz){
    return classInfo.get(clazz).cosClassName;
  }

  final Class loadClass(String name){
    try {
      if(classLoader == null){
        return Class.forName(name);
      }else{
        return classLoader.loadClass(name);
      }
    }catch(ClassNotFoundException ex){
      throw new XEPException("Class not found: "+ex.getMessage());
    }
  }

  final synchronized void validateSchema(Class clazz){
    // The descriptor is put in the map before recursion so that self-referencing or mutually
    // referencing classes see it and do not recurse again.
    ClassInfo classDescriptor = classInfo.get(clazz);
    boolean added = classDescriptor == null;
    if(added){
      classDescriptor = new ClassInfo(clazz, this);
      classInfo.put(clazz, classDescriptor);
    }
    try {

      String javaTimestamp = Generator.getClassLastCompiled(clazz);
      String className = TypeMap.normalizeName(clazz.getName());
      classDescriptor.cosClassName = className;
      Map<String, String> cosInfo = new LinkedHashMap<String, String>();
      String cosTimestamp = getMetaData(classDescriptor, className, cosInfo);
      FieldInfo[] javaInfoArray = FieldInfo.getFieldInfo(this, clazz, classDescriptor.flat);
      // A differing class-compile timestamp means the Java class changed since import, so the server
      // field list is used to reorder and check the Java fields; a null server timestamp skips this.
      if (cosTimestamp != null && !javaTimestamp.equals(cosTimestamp)){
        //refactor
        javaInfoArray = refactorCheck(cosInfo, javaInfoArray);
      }
      //to avoid using reflection twice, we combine checks for reference and list fields.
      Class superClass = clazz.getSuperclass();
      // Non-flat (inherited) layouts need every unregistered superclass validated too; the walk
      // stops at the first one already in classInfo, since its own validation covered the rest.
      if(!classDescriptor.flat){
        while(superClass != null && superClass != Object.class && !classInfo.containsKey(superClass)){
          validateSchema(superClass);
          superClass = superClass.getSuperclass();
        }
      }
      // Referenced object types, list/set element types and both map key and value types are
      // validated recursively; the containsKey check keeps cycles between classes from recursing
      // forever.
      for (FieldInfo fInfo : javaInfoArray) {
        if (fInfo.isTypeObject() && !classInfo.containsKey(fInfo.clazz)) {
          validateSchema(fInfo.clazz);
        } else if (fInfo.isListOrSet()) {
          FieldInfo cType = fInfo.types[0];
          if (cType.isTypeObject() && !classInfo.containsKey(cType.clazz)) {
            validateSchema(cType.clazz);
          }
        } else if (fInfo.isMap()) {
          FieldInfo cType = fInfo.types[0];
          if (cType.isTypeObject() && !classInfo.containsKey(cType.clazz)) {
            validateSchema(cType.clazz);
          }
          cType = fInfo.types[1];
          if (cType.isTypeObject() && !classInfo.containsKey(cType.clazz)) {
            validateSchema(cType.clazz);
          }
        }
      }
      // With no server-side ID keys, the ID comes from annotations; otherwise the server keys are
      // matched against the Java fields.
      if(classDescriptor.idKeys == null){
        classDescriptor.fieldInfo = javaInfoArray;
        classDescriptor.processIdAnnotation();
      }else{
        classDescriptor.processIdKeys(javaInfoArray);
        Class sClass;
        FieldInfo[] sIdKeys;
        for(int j=0; j<classDescriptor.idKeys.length; j++){
          if(classDescriptor.idKeys[j].clazz == null){
            // A superclass-held key has no clazz yet; walk up the hierarchy until a superclass
            // supplies a FieldInfo with the same Field, then stop.
            sClass = clazz;
            while(sClass != Object.class){
              sClass = sClass.getSuperclass();
              sIdKeys = getClassInfo(sClass).idKeys;
              for(int k=0; k<sIdKeys.length; k++){
                if(sIdKeys[k].field.equals(classDescriptor.idKeys[j].field)){
                  classDescriptor.idKeys[j] = sIdKeys[k];
                }
              }
              if(classDescriptor.idKeys[j].clazz != null){
                break;
              }
            }
          }
        }
      }
    } catch (RuntimeException ex) {
      // A class that failed validation is not kept, so that it is validated again once fixed.
      if(added){
        classInfo.remove(clazz);
      }
      throw ex;
    }
  }

  /**
   * Server field names arrive in server order; matching Java fields are placed first in that
   * order, then new Java fields follow. Example: server {a,b}, Java {b,c,a} gives [a,b,c].
   */
  private FieldInfo[] refactorCheck(Map<String, String> cosInfo, FieldInfo[] javaInfoArray){
    //currently, we only support adding new fields to the end of a class definition.
    //field changes are not yet supported.
    if(cosInfo.size() > javaInfoArray.length){
      throw new XEPException("Remove column not supported.");
    }
    FieldInfo[] sortedInfo = new FieldInfo[javaInfoArray.length];
    int i = 0;
    Set<String> keySet = cosInfo.keySet();
    String cosType;
    boolean supportsReferences = false;
    for(String fieldName : keySet){
      for(FieldInfo fInfo : javaInfoArray){
        if(fieldName.equals(TypeMap.normalizeName(fInfo.field.getName()))){
          cosType =
            TypeMap.getCOSType(
                fInfo.field,
                fInfo.field.getType(),
                interfaceResolver,
                new HashSet<Class>() {},
                supportsReferences);
          // A field present on both sides must map to the same COS type, or the stored layout
          // would not match.
          if(!cosInfo.get(fieldName).equals(cosType)){
            throw new XEPException("Types for field "+fieldName+" do not match: "+cosInfo.get(fieldName)+" vs "+cosType);
          }
          sortedInfo[i] = fInfo;
          i++;
          break;
        }
      }
    }
    // Any Java field not known to the server must be a datatype; object or collection fields
    // cannot be appended by refactoring.
    if(javaInfoArray.length != keySet.size()){
      //we have some new fields to add; only datatype fields are allowed.
      for(FieldInfo fInfo : javaInfoArray){
        // Normalized, as in the loop above, since the server knows the fields by those names.
        if(!keySet.contains(TypeMap.normalizeName(fInfo.field.getName()))){
          if(!TypeMap.isDatatype(fInfo.field.getType())){
            throw new XEPException("Unsupported refactoring field type: " + fInfo.field.getType());
          }
          sortedInfo[i] = fInfo;
          i++;
        }
      }
    }
    return sortedInfo;
  }

  /**
   * The reply is comma separated: timestamp, import flags, global name, final flag, index count,
   * colon-separated ID names, then name/type pairs for each field.
   */
  private synchronized String getMetaData(ClassInfo classInfo, String className, Map fields){
    String retStr = (String)callFunction("GetMetaData", "%apiXEP", className);
    String[] temp = retStr.split(",");
    String timestamp = temp[0];
    // A timestamp of -1 means the server has no matching class; the second entry then carries the
    // message.
    if(timestamp.equals("-1")){
      throw new XEPException("Matching class "+className+" not found [ "+temp[1]+"]");
    }
    String importFlags = temp[1];
    // Import flag 0 marks the class as non-flat; any other value leaves flat as it was.
    if(importFlags.equals("0")){
      classInfo.flat = false;
    }
    if(!temp[2].equals("")){
      // The leading character of the global name is dropped here and restored as "^" in the byte
      // form.
      classInfo.globalName = temp[2].substring(1);
      classInfo.globalNameAsBytes = ("^"+classInfo.globalName).getBytes();
    }
    classInfo.isFinal = temp[3].equals("1");
    classInfo.indexCount = Integer.parseInt(temp[4]);
    String[] ids = temp[5].split(":");
    List<Field> idKeys = new ArrayList<Field>();
    FieldInfo[] fieldInfoArray = FieldInfo.getFieldInfo(this, classInfo.clazz, true);
    for(int i=0; i<ids.length; i++){
      // The "%%" marker stands for keys inherited from a superclass; only this class's own key
      // names are resolved.
      if(ids[i].equals("%%")){
        //we only need keys from the defining class.
        continue;
      }
      idKeys.add(getKeys(ids[i], fieldInfoArray));
    }
    if(!idKeys.isEmpty()){
      FieldInfo[] idFields = new FieldInfo[idKeys.size()];
      for(int i=0; i<idKeys.size(); i++){
        idFields[i] = new FieldInfo(this, classInfo.flat);
        idFields[i].field = idKeys.get(i);
      }
      classInfo.idKeys = idFields;
    }
    classInfo.setInheritancePath();
    // Example: 10 entries give (10-6)/2 = 2 name/type pairs; with exactly 6 there are none.
    int len = (temp.length - 6)/2;
    if(len == 0){
      return timestamp;
    }
    // remaining entries are field name / COS type pairs
    for(int i=6; i<temp.length; i+= 2){
      // The %%CLASSNAME entry is a server bookkeeping column, not a Java field.
      if(temp[i].equals("%%CLASSNAME")){continue;}
      fields.put(temp[i], temp[i+1]);
    }
    return timestamp;
  }

  private void checkIfClosed() {
    if (closed) {
        throw new XEPException("Not connected.");
    }
  }

  /**
   * The server's reply overrides the requested protocol version, Unicode flag and locale; it is
   * colon separated as version:unicode:locale. Local connections report the loopback address as
   * host.
   */
  private synchronized void handshake(){
    String host = "127.0.0.1";
    if(!local){
      host = jdbcConnection.getHostAddress();
    }
    String info = (String)callFunction("Handshake", "%apiXEP", protocolVersion,
	                                    MachineInfo.getUserName(), MachineInfo.getMachineName(),
                                      MachineInfo.getExeName(), MachineInfo.getOSInfo(), host);
    String[] serverInfo = info.split(":");
    protocolVersion=serverInfo[0];
    isUnicode = serverInfo[1].equals("1");
    serverLocale = serverInfo[2];
  }

   NodeReferenceJNIInternal createNode(String gbl){
     return globalsConnection.createNodeReferenceInternal(gbl);
   }

   /**
    * Used for internal XEP processing, convert the data in the array to a VList.
    * @param byteArray
    * @return A VList corresponding to the given byte array.
    */
  public final VList getList(byte[] byteArray){
    // VList objects are pooled; a reused one is refilled with the bytes, a new one takes the
    // current Unicode flag and locale.
    VList iList = vListQueue.poll();
    if(iList == null){
      iList = new VList(byteArray, isUnicode, serverLocale);
    }else{
      iList.setAuxList(byteArray);
    }
    return iList;
  }

  /**
   * Used for internal XEP processing.
   * @return A new VList.
   */
  public final VList getList(){
    VList iList = vListQueue.poll();
    if(iList == null){
      iList = new VList(isUnicode, serverLocale);
    }
    return iList;
  }

  /**
   * Used for internal XEP processing.  Place the given <CODE>VList</CODE> object
   * back on the internal queue of VList objects.
   * @param vList The VList to recycle.
   */
  public final void recycleList(VList vList){
    // Lists are cleared before pooling so the next caller never sees old data.
    vList.clear();
    vListQueue.add(vList);
  }

  /**
   * Nodes are cached per class for this persister so each global is opened once until close.
   */
  synchronized NodeReferenceJNIInternal getNode(Class clazz){
    //get the node particular to this particular persister.
    NodeReferenceJNIInternal node = nodeMap.get(clazz);
    if(node == null){
      node = createNode(getClassInfo(clazz).globalName);
      nodeMap.put(clazz, node);
    }
    return node;
  }

  /**
   * Used internally by XEP.
   * @param clazz The class for which to retrieve the <CODE>ClassInfo</CODE> object.
   * @return ClassInfo The info object corresponding to the given class.
   */
  public ClassInfo getClassInfo(Class clazz){
    // An unseen class is validated first, which puts it into the map, so the second lookup finds
    // it.
    ClassInfo ci = classInfo.get(clazz);
    if(ci == null){
      //if it wasn't in the map, then we haven't used it before.
      //assume it first needs to be imported.
    	validateSchema(clazz);
      //next call is safe because validateSchema will add to the map.
      ci = classInfo.get(clazz);
    }
    return ci;
  }

  /**
   * Used internally by XEP.
   * @param className The class for which to retrieve the <CODE>ClassInfo</CODE> object.
   * @return ClassInfo The info object corresponding to the given class.
   */
  public ClassInfo getClassInfo(String className){
      return getClassInfo(loadClass(className));
  }

  static void validateStringParameter(String param, String name){
    // Null and empty strings are both rejected, with the name in the message.
    if(param == null || param.equals("")){
      throw new XEPException("Invalid "+name+" argument: "+param);
    }
  }

  /**
   * Minimal mode is set on the shared generator before each run, since all import forms reuse it.
   */
  private synchronized String[] importSchema(String[] classNames, boolean minimal) {
      checkIfClosed();
      if (classNames == null || classNames.length == 0) {
          throw new XEPException("Invalid argument: " + classNames);
      }
      if (generator == null) {
          generator = new Generator(this);
      }
      generator.setImportMode(minimal);
      List<String> importedClasses = new ArrayList<String>();
      int i;
      for (i = 0; i < classNames.length; i++) {
          importedClasses.addAll(generator.generate(classNames[i], loadClass(classNames[i])));
      }
      String[] ret = new String[importedClasses.size()];
      importedClasses.toArray(ret);
      return ret;
  }

  /**
   * A name ending in .jar is expanded to every class in it; any other name is taken as a single
   * class name.
   */
  private String[] getClassesFromJar(String jarName) {
    String[] classNames = new String[] { jarName };
    if (jarName.endsWith(".jar")){
        try {
            ImportClassLoader loader = ImportClassLoader.newInstance(jarName);
            classNames = loader.getAllClassNames();
            classLoader = loader;
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }
    return classNames;
  }

  /**
   * Trailing nulls are return-value placeholders and are dropped; a non-null after a null is
   * rejected. Example: (a, b, null) gives [a, b]; all nulls or no arguments give null.
   */
  private Object[] checkClassMethodArguments(Object[] args) {
      int lastNull = -1;
      ArrayList list = new ArrayList();

      for (int i = 0; i < args.length; i++) {
          if (args[i] == null) {
              lastNull = i;
          } else if (lastNull != -1) {
              throw new XEPException("Cannot pass a non-null argument to the right of a null argument.");
          } else {
              list.add(args[i]);
          }
      }
      if (list.isEmpty()) {
          return null;
      }
      Object[] newArgs = new Object[list.size()];
      list.toArray(newArgs);
      return newArgs;
  }

  /**
   * The server ID name must equal a Java field's normalized name, or the import is rejected.
   */
  private static Field getKeys(String idName, FieldInfo[] fieldInfoArray) {
    for (int i = 0; i < fieldInfoArray.length; i++) {
      if (TypeMap.normalizeName(fieldInfoArray[i].field.getName()).equals(idName)) {
          return fieldInfoArray[i].field;
      }
    }
    throw new XEPException("Invalid ID: " + idName);
  }

  /**
   * Specify which query algorithm should be used in queries.  Set true to use the JNI algorithm,
   * or false to use the ODBC one.  The JNI one is faster for local connections, the ODBC one is faster
   * for remote connections.
   * @param jni Set to <b>true</b> to use the JNI algorithm, set to <b>false</b> to use the ODBC algorithm.
   */
  public void useJNIQuery(boolean jni){
    this.queryTypeJNI = jni;
  }

}
