/*
 * Declares per-class operations: making node references, running and awaiting indexing, clearing
 * extents, checking indexes and attaching type information.
 */
package com.selberix.globals.internal.isc;

public interface ClassInternal
{
    NodeReferenceJNIInternal createNodeReferenceInternal();

    void startIndexing();

    void stopIndexing();

    boolean waitForIndexing(int timeout, long lastID);

    void killExtent();

    void cleanupExtent();

    boolean hasIndexes();
    
    void setTypeInfo(TypeInfo ti);
}
