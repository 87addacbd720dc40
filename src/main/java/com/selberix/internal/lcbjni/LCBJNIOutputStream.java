/*
 * Sends every write through a native call using the connection handle read from the socket once at
 * construction; flush and close do nothing.
 */
package com.selberix.internal.lcbjni;

import java.io.IOException;
import java.io.OutputStream;

public class LCBJNIOutputStream extends OutputStream {

	/**
	 * Simple constructor to init the stream
	 */
	public LCBJNIOutputStream(LCBJNISocket socket) {
		__impl = socket.getConnectionHandle();
	}

	public void write(int b) throws IOException {
		// The single byte goes out as a one-element array, keeping only the low eight bits of b.
		byte[] buf = { (byte) b };
		write(buf, 0, 1);
	}

	public void write(byte[] buf, int offset, int len) throws IOException {
		writeImpl(__impl, buf, offset, len);
	}

	public void flush() throws IOException {
	}

	public void close() throws IOException {
	}

	/**
	 * The native provider for the write method
	 */
	private native void writeImpl(long impl, byte[] buf, int offset, int len);

	private long __impl;

}
