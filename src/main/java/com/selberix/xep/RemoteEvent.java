/*
 * Implements Event's storage hooks by sending reads, existence checks and writes over the
 * persister's JDBC connection through Util helpers. Objects with ID keys are addressed by a
 * quoted, comma-separated string of their key values. Objects without keys are read by their
 * numeric ID and stored under the class's global name.
 */
package com.selberix.xep;

import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.Util;

import java.util.List;

final class RemoteEvent extends Event {

    RemoteEvent(EventPersister persister, String className, int indexMode) {
        super(persister, className, indexMode);
    }

    @Override
    byte[] getData(ClassInfo classInfo, long id) {
        return Util.remoteGetObject(persister.jdbcConnection, classInfo.globalName, Long
                .toString(id));
    }

    public byte[] getData(ClassInfo classInfo, Object[] idParts) {
        return Util.remoteGetObject(persister.jdbcConnection, classInfo.globalName, this
                .getIdKeysAsString(idParts));
    }

    public boolean exists(ClassInfo classInfo, Object[] idParts) {
        return Util.remoteExists(persister.jdbcConnection, classInfo.globalName, this
                .getIdKeysAsString(idParts));
    }

    public void setData(ClassInfo classInfo, byte[] allData, int totalSize, Object[] idKeys) {
        // A null idKeys means the object has no key, so it is stored under the global name's bytes
        // instead of a key string.
        if (idKeys != null)
            Util.remoteStore(persister.jdbcConnection, classInfo.globalName, this
                    .getIdKeysAsString(idKeys), allData, totalSize);
        else
            Util.remoteStore(persister.jdbcConnection, classInfo.globalNameAsBytes,
                    classInfo.globalNameAsBytes.length, allData, totalSize);

    }

    final long setData(ClassInfo classInfo, byte[] data, int totalSize) {
        Util.remoteStore(persister.jdbcConnection, classInfo.globalNameAsBytes,
                classInfo.globalNameAsBytes.length, data, totalSize);
        // Always returns 0; no new ID is reported to the caller for this store.
        return 0;
    }

    // stores the serialized objects in the
    // Cache database using the information contained in the classInfo object.
    long[] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> flattenedData) {
        long[] ids;
        // Takes the same connection lock as EventQuery.execute, so a query cannot run on the
        // connection while the bulk store is in progress.
        synchronized (persister.jdbcConnection) {
            ids = Util.bulkRemoteStore(persister.jdbcConnection, persister,
                    classInfo.globalNameAsBytes, flattenedData);
        }
        // Copies the returned IDs into the objects' generated-key fields.
        setGeneratedKeys(classInfo, objects, ids);
        return ids;
    }

    final void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects, List<byte[]> serializedData) {
        // Loop through the obj array.

        for (int i = 0; i < objects.length; i++) {
            // Re-resolves classInfo from each object's runtime class before its ID values are
            // read.
            classInfo = setClassInfo(classInfo, objects[i].getClass());

            byte[] flattenedObject = serializedData.get(i);
            // With non-null ID values, the keyed branch of setData stores the object under its key
            // string.
            setData(classInfo, flattenedObject, flattenedObject.length, TypeMap.getIdValues(objects[i], classInfo, false));
        }
    }

    /**
     * Produces a quoted, comma-separated list. For example ["a",1] gives "a","1". An empty array
     * throws ArrayIndexOutOfBoundsException; embedded quotes are doubled.
     */
    private static String getIdKeysAsString(Object[] idKeys) {
        String keys = "";
        // Each key except the last gets a trailing comma; the last is added after the loop, so
        // none trails.
        for (int i = 0; i < idKeys.length - 1; i++)
            keys = keys + "\"" + idKeys[i].toString().replace("\"", "\"\"") + "\",";
        keys = keys + "\"" + idKeys[idKeys.length - 1].toString().replace("\"", "\"\"") + "\"";
        return keys;
    }

}
