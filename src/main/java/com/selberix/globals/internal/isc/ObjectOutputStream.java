package com.selberix.globals.internal.isc;

import java.io.IOException;

/**
 * Writes without a stream header; the bytes it produces suit only the headerless
 * ObjectInputStream.
 */
public class ObjectOutputStream extends java.io.ObjectOutputStream {
  OutputStream globalsOs;

  public ObjectOutputStream(OutputStream os) throws IOException {
    super(os);
    globalsOs = os;
  }

  // No stream header is written.
  protected void writeStreamHeader() throws IOException {

  }

  /**
   Returns the bytes written to the underlying stream.*/
  public byte[] getBytes() {
    return globalsOs.getBytes();
  }

  /**
   * reset() clears the table of objects already written, so each object is written in full and not
   * as a back-reference to an earlier call.
   */
  public void resetAndWriteObject(Object obj) throws IOException {
    reset();
    writeObject(obj);
  }

}
