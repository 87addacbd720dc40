package com.selberix.globals.internal.isc;

import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Reads objects without a stream header, so it pairs with the headerless ObjectOutputStream here.
 */
public class ObjectInputStream extends java.io.ObjectInputStream {
  InputStream globalsIs;

  public ObjectInputStream(InputStream is) throws IOException {
    super(is);
    globalsIs = is;
  }

  // No stream header is read.
  protected void readStreamHeader() throws IOException, StreamCorruptedException {

  }

  /**
   Passes the bytes to read to the underlying stream.*/
  public void setBytes(byte[] bytes) {
    // Sets the bytes that the next read will use.
    globalsIs.setBytes(bytes);
  }

}
