/*
 * Declares the query operations that NodeReferenceJNIInternal.createQuery returns, implemented by
 * QueryJNI over a native handle.
 */
package com.selberix.globals.internal.isc;

public interface Query {

    public void prepare(String queryText);

    public void execute();

    public boolean isDelete();

    public Object next(Object obj);

    public long nextId();

    public void updateCurrent(Object obj);

    public void deleteCurrent();

    public long currentId();

    public String getIndexNameUsed();

    public void close();

}
