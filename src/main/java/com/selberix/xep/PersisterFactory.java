/*
 * Static entry point that returns a new EventPersister on every call.
 */
package com.selberix.xep;

public class PersisterFactory {
    final static String PROTOCOL_VERSION = "0";


    /**
     * Creates an EventPersister object.
     */
    public static EventPersister createPersister() {
        return new EventPersister();
    }
}
