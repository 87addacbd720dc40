package com.selberix.xep;

import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Deserializer;
import com.selberix.xep.internal.Serializer;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;
import com.selberix.xep.internal.task.SerializeTask;
import com.selberix.xep.internal.task.StoreTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This class is the base class of all XEP Events.
 */
public abstract class Event {
    public static final int INDEX_MODE_ASYNC_ON = 0;
    public static final int INDEX_MODE_ASYNC_OFF = 1;
    public static final int INDEX_MODE_SYNC = 2;

    public static final int FETCH_LEVEL_ALL = 11;
    public static final int FETCH_LEVEL_DATATYPES_ONLY = 12;
    public static final int FETCH_LEVEL_NO_ARRAY_TYPES = 13;
    public static final int FETCH_LEVEL_NO_OBJECT_TYPES = 14;
    public static final int FETCH_LEVEL_NO_COLLECTIONS = 15;

    final EventPersister persister;
    final Class clazz;
    ArrayBlockingQueue<Object[]> parallelInsertQueue;
    int fetchLevel = FETCH_LEVEL_ALL;
    int indexMode;

    Event(EventPersister persister, String className, int mode) {
        this.persister = persister;
        this.indexMode = mode;
        clazz = this.persister.loadClass(className);
        this.persister.validateSchema(clazz);
        ClassInfo classInfo = this.persister.getClassInfo(clazz);
        // A null global or COS class name means the server-side class was never generated for this
        // Java class.
        if (classInfo.globalName == null || classInfo.cosClassName == null) {
            throw new XEPException("Corresponding COS class not found, make sure to call importSchema first.");
        }
        // Synchronous mode needs no indexing setup. Other modes start or stop async indexing
        // immediately.
        if (this.indexMode != Event.INDEX_MODE_SYNC)
            initIndexing();
    }

    public final void close() {
    }

    /**
     * Stores object in the persistent storage
     *
     * @param object object to be stored
     * @return object id
     */
    public final long store(Object object) {
        if (object == null)
            throw new XEPException("Cannot store null object.");
        return writeObject(object, persister.getClassInfo(clazz));
    }

    /**
     * Stores array of objects in the persistent storage.
     *
     * @param objects array of object to be stored.
     * @return array of Ids of stored objects.
     */
    public final long[] store(Object[] objects) {
        if (objects == null)
            throw new XEPException("Cannot store null object array.");
        ClassInfo classInfo = persister.getClassInfo(clazz);
        long[] ids = new long[objects.length];
        List<byte[]> bas = new ArrayList<byte[]>();
        VList vList = persister.getList();

        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null)
                throw new XEPException("Cannot store null object: object # " + i + " is null.");
            // Per-object ClassInfo lets a non-flat hierarchy serialize each subclass with its own
            // layout. After the loop, classInfo holds the last object's info, and that info
            // decides the bulk path.
            classInfo = setClassInfo(classInfo, objects[i].getClass());
            Serializer.writeObject(this, persister, objects[i], classInfo, vList);
            // The copy is needed because vList is cleared and reused for the next object.
            bas.add(vList.copyData());
            vList.clear();
        }
        persister.recycleList(vList);
        // Ids come back only for classes without id keys. With id keys the returned array stays
        // all zeros.
        if (classInfo.idKeys == null)
            ids = setDataBulk(classInfo, objects, bas);
        else
            setDataBulkIds(classInfo, objects, bas);
        bas.clear();
        return ids;
    }

    /**
     * Stores array of objects in the persistent storage with multiple threads performing serialization,
     * while single thread performing storage
     *
     * @param objects     Array of objects to be stored
     * @param splitFactor The number of threads
     */
    public final void parallelStore(Object[] objects, int splitFactor) {
        int start = 0;
        // Work is split into splitFactor - 2 full batches, one batch for the remainder and one
        // storing task. For example, 10 objects with splitFactor 4 give batchSize 10 / 3 = 3,
        // serializer ranges [0..2], [3..5] and [6..9], plus the store task.
        int batchSize = objects.length / (splitFactor - 1);
        int end = batchSize - 1;
        ClassInfo classInfo = persister.getClassInfo(clazz);
        List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
        ExecutorService executor = Executors.newCachedThreadPool();
        // Capacity equals the object count (at least 1, the least a queue takes), so serializer
        // puts never block even before the store task starts taking.
        parallelInsertQueue = new ArrayBlockingQueue<Object[]>(Math.max(1, objects.length));
        try {
            for (int i = 0; i < splitFactor - 2; i++) {  // dealing with remainder, so split into 1 less task
                tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, end)));
                start = end + 1;
                end = start + batchSize - 1;
            }
            // The last serializer covers everything from start to the final index, including the
            // integer-division remainder. With splitFactor 2 the loop adds nothing and this single
            // task covers the whole array.
            if (start < objects.length)
                tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, objects.length - 1)));
            Future<Object> stored = executor.submit(Executors.callable(new StoreTask(this, classInfo, objects)));
            // A serializer's failure is thrown before waiting on the store task, which would wait
            // for ever on records that never come; shutdownNow below interrupts it.
            for (Future<Object> serialized : executor.invokeAll(tasks))
                serialized.get();
            stored.get();
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof XEPException ? (XEPException) ex.getCause() : new XEPException(ex.getCause());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new XEPException(ex);
        } finally {
            // The pool is created per call, and shutdownNow interrupts any thread still blocked on
            // the queue.
            executor.shutdownNow();
        }
    }

    /**
     * Process SQL query and populates results into the XEP object result set
     *
     * @param sqlText SQL query text
     * @return A Query object
     */

    public final <E> EventQuery<E> createQuery(String sqlText) {
        EventPersister.validateStringParameter(sqlText, "sql query text");
        // The JNI node query is used only with a globals connection and queryTypeJNI set.
        // Otherwise the query goes over JDBC.
        if (persister.globalsConnection != null && persister.queryTypeJNI) {
            NodeReferenceJNIInternal node = persister.globalsConnection.createNodeReferenceInternal(persister.getClassInfo(clazz).globalName);
            return new LocalQuery<E>(sqlText, this, node, clazz, persister.getClassInfo(clazz).fieldInfo);
        } else
            return new EventQuery<E>(sqlText, persister.jdbcConnection, this);
    }

    /**
     * Retrieves single object with specified id
     *
     * @param id object id
     * @return returns an instance of Object
     */
    public final Object getObject(long id) {
        validateID(id);
        return readObject(id);
    }

    /**
     * Updates persistent object with specified id using contents of object passed in as a parameter
     *
     * @param id     object id
     * @param object object with the new contents
     */
    public final void updateObject(long id, Object object) {
        validateID(id);
        if (object == null)
            throw new XEPException("Cannot store null object.");
        updateObject(Long.toString(id), object);
    }

    /**
     * Deletes persistent object with specified id
     *
     * @param id object id
     */
    public final void deleteObject(long id) {
        validateID(id);
        deleteObject(Long.toString(id));
    }

    /**
     * Retrieves single object with specified id
     *
     * @param idkeys object id keys
     * @return returns an instance of Object
     */
    public final Object getObject(Object[] idkeys) {
        validateIdKeys(idkeys);
        return readObject(buildIdKey(idkeys));
    }

    /**
     * Updates persistent object with specified id keys using contents of object passed in as a parameter
     *
     * @param idkeys object id keys
     * @param object object with the new contents
     */
    public final void updateObject(Object[] idkeys, Object object) {
        validateIdKeys(idkeys);
        updateObject(buildIdKey(idkeys), object);
    }

    /**
     * Deletes persistent object with specified id keys
     *
     * @param idkeys object id keys
     */
    public final void deleteObject(Object[] idkeys) {
        validateIdKeys(idkeys);
        deleteObject(buildIdKey(idkeys));
    }

    /**
     * Checks if the class of passed object or class passed in as a param is an Event
     *
     * @param objectOrClass object or class
     */
    public static void isEvent(Object objectOrClass) {
        if (objectOrClass == null) throw new XEPException("Null object or class.");
        Class c;
        if (objectOrClass instanceof Class)
            c = (Class) objectOrClass;
        else
            c = objectOrClass.getClass();
        TypeMap.isEvent(c, new ArrayDeque<Class>());
    }

    /** starts asynchronous indexing on underlying globals storage */
    public final synchronized void startIndexing() {
        if (indexMode == Event.INDEX_MODE_SYNC)
            throw new XEPException("Unable to start async indexing: event created with synchronous indexing option selected.");
        if (asyncIndexingCheck())
            Util.callApiXEP(persister, "StartIndexing", persister.getCOSClassName(clazz));
    }

    /** stops asynchronous indexing on underlying globals storage */
    public final synchronized void stopIndexing() {
        if (indexMode == Event.INDEX_MODE_SYNC)
            throw new XEPException("Unable to stop async indexing: event created with synchronous indexing option selected.");
        if (asyncIndexingCheck())
            Util.callApiXEP(persister, "StopIndexing", persister.getCOSClassName(clazz));
    }

    /**
     * waits for indexing to finish
     *
     * @param timeout given time to wait for indexing to stop
     * @return true if indexing has finished in the given time period, false otherwise.
     */
    public final synchronized boolean waitForIndexing(int timeout) {
        if (indexMode == Event.INDEX_MODE_SYNC)
            throw new XEPException("Unable to get status of async indexing: event created with synchronous indexing option selected.");
        if (asyncIndexingCheck())
            return !persister.callFunction("WaitForIndexing", "%apiXEP", persister.getCOSClassName(clazz), timeout).equals("0");
        else return true;
    }

    final long writeObject(Object object, ClassInfo classInfo) {
        VList vList = Serializer.writeObject(this, persister, object, classInfo);
        long retVal = 0;
        // Synchronous indexing with declared indexes routes through persister.insertObject so the
        // server maintains indexes. Otherwise the record is written directly with setData. setData
        // receives the raw buffer plus its length, because the buffer may be longer than the data.
        if (classInfo.idKeys == null) {
            if (indexMode == Event.INDEX_MODE_SYNC && classInfo.indexCount > 0)
                retVal = persister.insertObject(classInfo.cosClassName, vList.copyData());
            else
                retVal = setData(classInfo, vList.getData(), vList.getLength());
            // The generated id is written back into the object's generated key field.
            if (classInfo.generatedKeyField != null) {
                try {
                    classInfo.generatedKeyField.set(object, retVal);
                } catch (Exception ex) {
                    throw new XEPException(ex);
                }
            }
        } else {
            // Id-key classes leave retVal at 0, so store returns 0 for them.
            Object[] idValues = TypeMap.getIdValues(object, classInfo, true);
            if (indexMode == Event.INDEX_MODE_SYNC && classInfo.indexCount > 0) {
                VList idList = persister.getList();
                for (int i = 0; i < idValues.length; i++)
                    idList.append(idValues[i]);
                persister.insertObject(classInfo.cosClassName, idList.copyData(), vList.copyData());
                persister.recycleList(idList);
            } else if (!classInfo.flat) {
                // A level of a class hierarchy is stored under its class name, below the root's.
                Serializer.writeSubclass(classInfo, this, vList.copyData(), idValues);
            } else {
                setData(classInfo, vList.getData(), vList.getLength(), idValues);
            }
        }
        persister.recycleList(vList);
        return retVal;
    }

    final synchronized Object readObject(long id) {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        Object object = Deserializer.readObject(this, persister, classInfo, getData(classInfo, id), null);
        if (object != null)
            setGeneratedKeys(classInfo, new Object[] { object }, new long[] { id });
        return object;
    }

    final Object readObject(String idKey) {
        // Splits on the literal "||" that buildIdKey inserts. For example, keys {5, "A"} become
        // "5||A" and then the subscripts ["5", "A"].
        String[] subscripts = idKey.split("\\|\\|");
        ClassInfo classInfo = persister.getClassInfo(clazz);
        return Deserializer.readObject(this, persister, classInfo, getData(classInfo, subscripts), subscripts);
    }

    final void deleteObject(String id) {
        Util.callApiXEP(persister, "DeleteObject", persister.getCOSClassName(clazz), id);
    }

    final void updateObject(String id, Object object) {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        VList vList = Serializer.writeObject(this, persister, object, classInfo);
        // The data is copied before the list is recycled, since a recycled list may be handed out
        // again.
        Util.callApiXEP(persister, "UpdateObject", classInfo.cosClassName, id, vList.copyData());
        persister.recycleList(vList);
    }

    public abstract boolean exists(ClassInfo classInfo, Object[] idKeys);

    abstract byte[] getData(ClassInfo classInfo, long id);

    public abstract byte[] getData(ClassInfo classInfo, Object[] idKeys);


    public abstract void setData(ClassInfo classInfo, byte[] data, int len, Object[] idkeys);

    abstract long setData(ClassInfo classInfo, byte[] data, int len);

    /**
     * Zero is accepted. Only negative ids are rejected.
     */
    private void validateID(long id) {
        if (id < 0)
            throw new XEPException("Invalid id: " + id);
    }

    /**
     * Rejects a null or empty key array, null components, and components whose class
     * TypeMap.isDatatype does not report as a datatype.
     */
    private void validateIdKeys(Object[] idkeys) {
        if (idkeys == null || idkeys.length == 0)
            throw new XEPException("No IDKEY declared for this class.");
        for (Object idkey : idkeys) {
            if (idkey == null)
                throw new XEPException("IDKEY component cannot be null.");
            if (!TypeMap.isDatatype(idkey.getClass()))
                throw new XEPException("Invalid IDKEY field type: " + idkey.getClass() + ".");
        }
    }

    /**
     * Joins the toString of each component with "||". A single key yields no separator.
     */
    private static String buildIdKey(Object[] idkeys) {
        String sid = "";
        for (int i = 0; i < idkeys.length; i++) {
            sid += idkeys[i].toString();
            if (i != idkeys.length - 1) sid += "||";
        }
        return sid;
    }

    /**
     * Returns false for id-key classes without indexes, so the indexing API is not called and
     * waitForIndexing reports true. Id-key classes with indexes are rejected outright.
     */
    private boolean asyncIndexingCheck() {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        if (classInfo.idKeys != null) {
            if (classInfo.indexCount != 0)
                throw new XEPException("Asynchronous indexing not supported in conjunction with use of user defined id keys. Use synchronous indexing instead.");
            else
                return false;
        } else
            return true;
    }

    /**
     * DATATYPES_ONLY skips collections, objects and arrays. NO_ARRAY_TYPES, NO_OBJECT_TYPES and
     * NO_COLLECTIONS each skip only arrays, objects or collections respectively.
     */
    public final boolean skipCollections() {
        return fetchLevel == FETCH_LEVEL_DATATYPES_ONLY || fetchLevel == FETCH_LEVEL_NO_COLLECTIONS;
    }

    public final boolean skipObjects() {
        return fetchLevel == FETCH_LEVEL_DATATYPES_ONLY || fetchLevel == FETCH_LEVEL_NO_OBJECT_TYPES;
    }

    public final boolean skipArrays() {
        return fetchLevel == FETCH_LEVEL_DATATYPES_ONLY || fetchLevel == FETCH_LEVEL_NO_ARRAY_TYPES;
    }

    /**
     * Runs only for non-synchronous modes. ASYNC_ON starts indexing and ASYNC_OFF stops it. Id-key
     * classes follow the same rules as asyncIndexingCheck.
     */
    private void initIndexing() {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        if (classInfo.idKeys != null) {
            if (classInfo.indexCount != 0)
                throw new XEPException("Asynchronous indexing not supported in conjunction with use of user defined id keys. Use synchronous indexing instead.");
            else
                return;
        }
        if (indexMode == Event.INDEX_MODE_ASYNC_ON)
            Util.callApiXEP(persister, "StartIndexing", persister.getCOSClassName(clazz));
        else
            Util.callApiXEP(persister, "StopIndexing", persister.getCOSClassName(clazz));
    }

    public void runStoreTask(Object[] objects, ClassInfo classInfo) throws Exception{
        for (int i = 0; i < objects.length; i++) {
            // Takes exactly objects.length serialized records, blocking until serializer tasks
            // supply them; each comes with the index of its object, since several serializers
            // fill the queue at once.
            Object[] record = parallelInsertQueue.take();
            Object object = objects[(Integer) record[0]];
            byte[] ba = (byte[]) record[1];
            if (classInfo.idKeys == null) {
                long retVal;
                if (indexMode == Event.INDEX_MODE_SYNC && classInfo.indexCount > 0)
                    retVal = persister.insertObject(classInfo.cosClassName, ba);
                else retVal = setData(classInfo, ba, ba.length);
                if (classInfo.generatedKeyField != null) {
                    try {
                        classInfo.generatedKeyField.set(object, retVal);
                    } catch (Exception ex) {
                        throw new XEPException(ex);
                    }
                }
            } else {
                Object[] idValues = TypeMap.getIdValues(object, classInfo, true);
                if (indexMode == Event.INDEX_MODE_SYNC && classInfo.indexCount > 0) {
                    VList idList = persister.getList();
                    for (int j = 0; j < idValues.length; j++)
                        idList.append(idValues[j]);
                    persister.insertObject(classInfo.cosClassName, idList.copyData(), ba);
                    persister.recycleList(idList);
                } else {
                    setData(classInfo, ba, ba.length, idValues);
                }
            }
        }

    }

    /**
     * end is inclusive. The copy is queued because the same VList is cleared and refilled for the
     * next object.
     */
    public final void runSerializeTask(Object[] objects, ClassInfo classInfo, int start, int end) throws InterruptedException{
        VList vList = persister.getList();
        for (int i = start; i <= end; i++) {
            if (objects[i] == null)
                throw new XEPException("Cannot store null object: object # " + i + " is null.");
            Serializer.writeObject(this, persister, objects[i], classInfo, vList);
            parallelInsertQueue.put(new Object[] { i, vList.copyData() });
            vList.clear();
        }
        persister.recycleList(vList);
    }

    abstract long[] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> bas);

    abstract void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects, List<byte[]> bas);

    /**
     * One id list is reused across objects and cleared before each object's key values are
     * appended. Each record is inserted with its own key list and serialized bytes at the same
     * index.
     */
    final void setDataBulkIds(ClassInfo classInfo, Object[] objects, List<byte[]> bas) {
        int len = objects.length;
        if (indexMode == Event.INDEX_MODE_SYNC && classInfo.indexCount > 0) {
            VList idList = persister.getList();
            for (int i = 0; i < len; i++) {
                classInfo = setClassInfo(classInfo, objects[i].getClass());
                Object[] idVal = TypeMap.getIdValues(objects[i], classInfo, true);
                idList.clear();
                for (int j = 0; j < idVal.length; j++)
                    idList.append(idVal[j]);
                persister.insertObject(classInfo.cosClassName, idList.copyData(), bas.get(i));
            }
            persister.recycleList(idList);
        } else
            setDataBulkIdsAsync(classInfo, objects, bas);
    }

    /**
     * Assigns ids[i] to objects[i], so both arrays must be aligned and objects at least as long as
     * ids.
     */
    void setGeneratedKeys(ClassInfo classInfo, Object[] objects, long[] ids) {
        if (classInfo.generatedKeyField != null)
            for (int i = 0; i < ids.length; i++) {
                try {
                    classInfo.generatedKeyField.set(objects[i], ids[i]);
                } catch (Exception ex) {
                    throw new XEPException(ex);
                }
            }
    }

    /**
     * A flat ClassInfo serves every object. Otherwise the info is looked up by the object's
     * runtime class.
     */
    final ClassInfo setClassInfo(ClassInfo classInfo, Class concreteClass) {
        if (classInfo.flat == false)
            return persister.getClassInfo(concreteClass);
        else
            return classInfo;
    }

}
