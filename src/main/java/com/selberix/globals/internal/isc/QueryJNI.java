/*
 * Implements Query by passing each call to a native method along with the handle from
 * NodeReferenceJNIInternal.createQuery. No Java state is kept beyond that handle.
 */
package com.selberix.globals.internal.isc;

public class QueryJNI implements Query {

    /**
     * Set once in the constructor; every method passes it unchanged.
     */
    private long __impl;

    /**
     * Package-private, so instances are created only in this package, such as by createQuery.
     */
    QueryJNI(long impl)                         { __impl = impl; }

   public void prepare(String queryText)       { prepareImpl(__impl, queryText); }

   public void execute()                       { executeImpl(__impl); }

   public boolean isDelete()                     { return isDeleteImpl(__impl); }

   /**
    * The caller's object goes to native code with the handle, and whatever native code returns is
    * returned.
    */
   public Object next(Object obj)               { return nextImpl(__impl, obj); }

   public long nextId()                        { return nextIdImpl(__impl); }

   public void updateCurrent(Object obj)        { updateCurrentImpl(__impl, obj); }

   public void deleteCurrent()                 { deleteCurrentImpl(__impl); }

   public long currentId()                     { return currentIdImpl(__impl); }

   public String getIndexNameUsed()            { return getIndexNameUsedImpl(__impl); }

   public void close()                         { closeImpl(__impl); }

   native void prepareImpl(long impl, String queryText);

   native void executeImpl(long impl);

   native boolean isDeleteImpl(long impl);

   native Object nextImpl(long impl, Object obj);

   native long nextIdImpl(long impl);

   native void updateCurrentImpl(long impl, Object obj);

   native void deleteCurrentImpl(long impl);

   native long currentIdImpl(long impl);

   native String getIndexNameUsedImpl(long impl);

   native void closeImpl(long impl);

}
