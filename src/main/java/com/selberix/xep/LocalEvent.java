package com.selberix.xep;

import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.TypeMap;

import java.util.List;

class LocalEvent extends Event {
    LocalEvent(EventPersister persister, String className, int indexMode) {
        super(persister, className, indexMode);
    }

    // looks up data represented by classInfo and id and returns it
    @Override
    byte[] getData(ClassInfo classInfo, long id) {
        NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
        // Access to a node is serialized per class node, because the persister returns a shared
        // NodeReference for each class.
        synchronized (node) {
            return node.getBytes(Long.valueOf(id));
        }
    }

    public byte[] getData(ClassInfo classInfo, Object[] idParts) {
        NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
        synchronized (node) {
            return node.getBytes(idParts);
        }
    }

    public boolean exists(ClassInfo classInfo, Object[] idParts) {
        NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
        synchronized (node) {
            return node.exists(idParts);
        }
    }

    public final void setData(ClassInfo classInfo, byte[] allDataBuffer, int totalDataSize, Object[] idParts) {
        NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
        synchronized (node) {
            node.setFromRegion(allDataBuffer, 0, totalDataSize, idParts);
        }
    }

    final long setData(ClassInfo classInfo, byte[] data, int totalDataSize) {
        NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
        synchronized (node) {
            // Appends the data under the next integer subscript and returns the new ID.
            return node.setNextSubNode(data, 0, totalDataSize);
        }
    }

    // stores the serialized objects in the
    // Cache database using the information contained in the classInfo object.
    final long[] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> flattenedData) {
        NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
        long[] ids = new long[objects.length];
        // Loop through the obj array.
        if (this.indexMode == Event.INDEX_MODE_SYNC && classInfo.indexCount > 0) {
            for (int i = 0; i < ids.length; i++) {
                // Each element may be a subclass, so its ClassInfo is resolved per object before
                // the insert.
                classInfo = setClassInfo(classInfo, objects[i].getClass());

                ids[i] = persister.insertObject(classInfo.cosClassName, flattenedData.get(i));
            }
        } else {
            for (int i = 0; i < ids.length; i++) {
                byte[] flattenedObject = flattenedData.get(i);
                synchronized (node) {
                    ids[i] = node.setNextSubNode(flattenedObject, 0, flattenedObject.length);
                }
            }
        }
        // Copies the new IDs back into the objects' generated-key fields. ids is in the same order
        // as objects.
        setGeneratedKeys(classInfo, objects, ids);

        return ids;
    }

    // stores the serialized objects in the
    // Cache database using the information contained in the classInfo object.
    final void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects, List<byte[]> serializedData) {
        NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
        // Loop through the obj array.

        for (int i = 0; i < objects.length; i++) {
            classInfo = setClassInfo(classInfo, objects[i].getClass());

            byte[] flattenedObject = serializedData.get(i);
            synchronized (node) {
                node.setFromRegion(flattenedObject, 0, flattenedObject.length, TypeMap.getIdValues(objects[i], classInfo, false));
            }
        }
    }

}
