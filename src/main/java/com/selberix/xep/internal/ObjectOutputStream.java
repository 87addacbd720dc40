/*
 * Writes Java serialization data without the stream header, to be read by the matching headerless
 * ObjectInputStream.
 */
package com.selberix.xep.internal;

import java.io.IOException;
import java.io.OutputStream;

public class ObjectOutputStream extends java.io.ObjectOutputStream {
  public ObjectOutputStream(OutputStream outputStream) throws IOException {
    super(outputStream);
  }
  protected void writeStreamHeader() throws IOException {
  }
}
