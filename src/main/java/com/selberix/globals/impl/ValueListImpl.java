/*
 * Presents a ValueList that forwards every append, read, skip, reset, length, clear and close call
 * unchanged to a list created by the connection ConnectionContext.getConnection() returns at
 * construction. The read position used by the getNext methods, skipNext and resetToFirst lives in
 * the delegate, so appends and reads act on one shared sequence held there.
 */
package com.selberix.globals.impl;

import com.selberix.globals.ConnectionContext;
import com.selberix.globals.ValueList;

public class ValueListImpl implements ValueList {

	private ValueList __impl;
	
	public ValueListImpl() {
		__impl = ConnectionContext.getConnection().createList();
	}
	
	/**
	 * buffsize is passed unchecked to createList(int); what it sizes, and how zero or negative
	 * values are treated, is up to the delegate.
	 */
	public ValueListImpl(int buffsize) {
		__impl = ConnectionContext.getConnection().createList(buffsize);
	}

	@Override
	public void append(String value) {
		__impl.append(value);
	}

	@Override
	public void append(int value) {
		__impl.append(value);
	}
	
	@Override
	public void append(long value) {
		__impl.append(value);
	}

	@Override
	public void append(double value) {
		__impl.append(value);
	}

	@Override
	public void append(Integer value) {
		__impl.append(value);
	}

	@Override
	public void append(Long value) {
		__impl.append(value);
	}

	@Override
	public void append(Double value) {
		__impl.append(value);
	}

	@Override
	public void append(byte[] value) {
		__impl.append(value);
	}

	/**
	 * list is forwarded as given, so appending a ValueListImpl hands the delegate this wrapper,
	 * not the list inside it.
	 */
	@Override
	public void append(ValueList list) {
		__impl.append(list);
	}

	/**
	 * objects is already an Object[], so Java forwards the array itself; append(1, "a") reaches
	 * the delegate as the two items 1 and "a", not as one nested array.
	 */
	@Override
	public void append(Object... objects) {
		__impl.append(objects);
	}

	@Override
	public String getNextString() {
		return __impl.getNextString();
	}
	
	@Override
	public int getNextInt() {
		return __impl.getNextInt();
	}
	
	@Override
	public long getNextLong() {
		return __impl.getNextLong();
	}
	
	@Override
	public double getNextDouble() {
		return __impl.getNextDouble();
	}

	@Override
	public byte[] getNextBytes() {
		return __impl.getNextBytes();
	}

	@Override
	public ValueList getNextList() {
		return __impl.getNextList();
	}
	
	@Override
	public ValueList getNextList(ValueList reuseList) {
			return __impl.getNextList(reuseList);
	}

	@Override
	public Object getNextObject(boolean returnBytes) {
		return __impl.getNextObject(returnBytes);
	}

	@Override
	public Object getNextObject() {
		return __impl.getNextObject();
	}

	@Override
	public Object[] getAll(boolean returnBytes) {
		return __impl.getAll(returnBytes);
	}

	@Override
	public Object[] getAll() {
		return __impl.getAll();
	}

	@Override
	public void skipNext(int skipCount) {
		__impl.skipNext(skipCount);
	}

	@Override
	public void resetToFirst() {
		__impl.resetToFirst();
	}

	@Override
	public int length() {
		return __impl.length();
	}

	@Override
	public void clear() {
		__impl.clear();
	}

	@Override
	public void close() {
		__impl.close();		
	}
}
