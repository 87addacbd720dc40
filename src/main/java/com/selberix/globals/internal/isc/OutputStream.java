/*
 * Collects written bytes in one array whose length always equals the bytes written, and hands it
 * out through getBytes. The first write after getBytes starts a new array, so each getBytes
 * returns only what was written since the previous call.
 */
package com.selberix.globals.internal.isc;

import java.io.IOException;

public class OutputStream extends java.io.OutputStream {
  private byte [] buffer;
  /**
   * True until the first write and again after each getBytes; the next write then allocates a
   * fresh buffer instead of appending.
   */
  private boolean startOver = true;

  public void write(int b) throws IOException {
    if(startOver) {
      buffer = new byte[1];
      buffer[0] = (byte) b;
      startOver = false;
    }else{
      // Each write copies the whole buffer into one that is larger by exactly the new bytes.
      expandBuffer(1);
      buffer[buffer.length - 1] = (byte) b;
    }
  }

  public void write(byte[] b) throws IOException {
    if(startOver) {
      buffer = new byte[b.length];
      System.arraycopy(b, 0, buffer, 0, b.length);
      startOver = false;
    }else{
      int offset = buffer.length;
      expandBuffer(b.length);
      System.arraycopy(b, 0, buffer, offset, b.length);
    }
  }

  public void write(byte[] b, int pos, int len) throws IOException {
    // A zero or negative length writes nothing and leaves startOver as it was.
    if(len < 1) {return;}
    if(startOver) {
      buffer = new byte[len];
      System.arraycopy(b, pos, buffer, 0, len);
      startOver = false;
    }else{
      int offset = buffer.length;
      expandBuffer(len);
      System.arraycopy(b, pos, buffer, offset, len);
    }
  }

  /**
   * Returns the internal array itself, not a copy. It is null if nothing was ever written, and a
   * second call with no writes in between returns the same array.
   */
  public final byte[] getBytes() { 
    startOver = true;
    return buffer;
  }

  private void expandBuffer(int i) {
    byte[] newBuffer = new byte[buffer.length + i];
    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
    buffer = newBuffer;
  }

}
