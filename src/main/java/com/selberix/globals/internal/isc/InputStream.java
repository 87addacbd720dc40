/*
 * Serves as an in-memory input stream over the array last given to setBytes, which it holds
 * without copying and reads from the start.
 */
package com.selberix.globals.internal.isc;

import java.io.IOException;

/**
 * Reads the bytes last given to setBytes; the reading twin of OutputStream.
 */
public class InputStream extends java.io.InputStream {
  private byte [] buffer = new byte[0];
  private int position = 0;

  public void setBytes(byte[] bytes) {
    buffer = bytes;
    position = 0;
  }

  public int read() throws IOException {
    if(position >= buffer.length) {return -1;}
    // The mask returns bytes as 0 to 255, so a byte of -1 is not read as end of stream.
    return buffer[position++] & 0xFF;
  }

  public int read(byte[] b, int pos, int len) throws IOException {
    if(len < 1) {return 0;}
    if(position >= buffer.length) {return -1;}
    int count = Math.min(len, buffer.length - position);
    System.arraycopy(buffer, position, b, pos, count);
    position += count;
    return count;
  }

  public int available() throws IOException {
    return buffer.length - position;
  }

}
