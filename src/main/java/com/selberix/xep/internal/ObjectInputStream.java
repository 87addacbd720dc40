/*
 * Reads Java serialization streams that carry no stream header, such as those written by the
 * matching ObjectOutputStream subclass.
 */
package com.selberix.xep.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

public class ObjectInputStream extends java.io.ObjectInputStream {
       
	public ObjectInputStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

	protected void readStreamHeader() throws IOException, StreamCorruptedException {
    }   
}
