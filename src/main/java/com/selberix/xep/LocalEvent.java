package com.selberix.xep;

import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.TypeMap;

import java.util.List;

class LocalEvent extends Event {
    LocalEvent(EventPersister persister, String cls, int ixCount) {
        super(persister, cls, ixCount);
    }

    // looks up data represented by classInfo and id and returns it
    @Override
    byte[] getData(ClassInfo classInfo, long id) {
        NodeReferenceJNIInternal ncn = persister.getNode(classInfo.clazz);
        // Access to a node is serialized per class node, because the persister returns a shared
        // NodeReference for each class.
        synchronized (ncn) {
            return ncn.getBytes(Long.valueOf(id));
        }
    }

    public byte[] getData(ClassInfo classInfo, Object[] idParts) {
        NodeReferenceJNIInternal ncn = persister.getNode(classInfo.clazz);
        synchronized (ncn) {
            return ncn.getBytes(idParts);
        }
    }

    public boolean exists(ClassInfo classInfo, Object[] idParts) {
        NodeReferenceJNIInternal ncn = persister.getNode(classInfo.clazz);
        synchronized (ncn) {
            return ncn.exists(idParts);
        }
    }

    public final void setData(ClassInfo classInfo, byte[] allDataBuffer, int totalDataSize, Object[] idParts) {
        NodeReferenceJNIInternal ncn = persister.getNode(classInfo.clazz);
        synchronized (ncn) {
            ncn.setFromRegion(allDataBuffer, 0, totalDataSize, idParts);
        }
    }

    final long setData(ClassInfo classInfo, byte[] data, int totalDataSize) {
        NodeReferenceJNIInternal ncn = persister.getNode(classInfo.clazz);
        synchronized (ncn) {
            // Appends the data under the next integer subscript and returns the new ID.
            return ncn.setNextSubNode(data, 0, totalDataSize);
        }
    }

    // stores the serialized objects in the
    // Cache database using the information contained in the classInfo object.
    final long[] setDataBulk(ClassInfo classInfo, Object[] data, List<byte[]> flattenedData) {
        NodeReferenceJNIInternal ncn = persister.getNode(classInfo.clazz);
        long[] ids = new long[data.length];
        // Loop through the obj array.
        if (this.indexMode == Event.INDEX_MODE_SYNC && classInfo.indexCount > 0) {
            for (int i = 0; i < ids.length; i++) {
                // Each element may be a subclass, so its ClassInfo is resolved per object before
                // the insert.
                classInfo = setClassInfo(classInfo, data[i].getClass());

                ids[i] = persister.insertObject(classInfo.cosClassName, flattenedData.get(i));
            }
        } else {
            for (int i = 0; i < ids.length; i++) {
                byte[] flattenedObject = flattenedData.get(i);
                synchronized (ncn) {
                    ids[i] = ncn.setNextSubNode(flattenedObject, 0, flattenedObject.length);
                }
            }
        }
        // Copies the new IDs back into the objects' generated-key fields. ids is in the same order
        // as data.
        setGeneratedKeys(classInfo, data, ids);

        return ids;
    }

    // stores the serialized objects in the
    // Cache database using the information contained in the classInfo object.
    final void setDataBulkIdsAsync(ClassInfo classInfo, Object[] flattenedData, List<byte[]> idKeyIds) {
        NodeReferenceJNIInternal ncn = persister.getNode(classInfo.clazz);
        // Loop through the obj array.

        for (int i = 0; i < flattenedData.length; i++) {
            classInfo = setClassInfo(classInfo, flattenedData[i].getClass());

            byte[] flattenedObject = idKeyIds.get(i);
            synchronized (ncn) {
                ncn.setFromRegion(flattenedObject, 0, flattenedObject.length, TypeMap.getIdValues(flattenedData[i], classInfo, false));
            }
        }
    }

}
