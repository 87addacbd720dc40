/*
 * Streams bytes from a native connection handle copied from a socket at construction; the
 * three-argument read passes buffer, offset and length to readImpl and returns its count
 * unchanged.
 */
package com.selberix.internal.lcbjni;

import java.io.IOException;
import java.io.InputStream;

public class LCBJNIInputStream extends InputStream {

	/**
	 * Simple constructor to init the stream
	 */
	public LCBJNIInputStream(LCBJNISocket socket) {
		__impl = socket.getConnectionHandle();
	}

	/**
	 * Returns 0 without reading, so no byte is consumed.
	 */
	public int read() throws IOException {
		return 0;
	}

	public int read(byte[] buf, int offset, int len) throws IOException {
		int rc = readImpl(__impl, buf, offset, len);

		return rc;
	}


	public int available() throws IOException {
		return 0;
	}
         
	public void close() throws IOException {
	}

	/**
	 * The native provider for the read method
	 */
	private native int readImpl(long impl, byte[] buf, int offset, int len);

	private long __impl;

}
