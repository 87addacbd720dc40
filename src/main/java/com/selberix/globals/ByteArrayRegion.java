package com.selberix.globals;

/**
 * A region of a byte array, passed to server calls without copying it out of the array first.
 */
public class ByteArrayRegion {

	/**
	 * This keeps the caller's array itself. Changes made to it before the call are seen, and
	 * offset and length are not checked against it.
	 */
	private byte[] array;
	private int offset;
	private int length;

	public ByteArrayRegion(byte[] array, int offset, int length) {
		this.array = array;
		this.offset = offset;
		this.length = length;
	}

	public byte[] getArray() {
		return array;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
