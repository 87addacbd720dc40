package com.selberix.globals;

/**
 * An ordered list of values that can be appended to and read back in sequence.
 */
public interface ValueList {

	/**
	 * Add a String item to the ValueList
	 * 
	 * @param value  the String to add to this ValueList
	 */
	public void append(String value);
	
	/**
	 * Add an int item to the ValueList
	 * 
	 * @param value  the integer value to add to this ValueList
	 */
	public void append(int value);
	
	/**
	 * Add a long item to the ValueList
	 * 
	 * @param value  the long value to add to this ValueList
	 */
	public void append(long value);

	/**
	 * Add a double item to the ValueList
	 * 
	 * @param value  the double to add to this ValueList
	 */
	public void append(double value);

	/**
	 * Add an Integer to the ValueList
	 * 
	 * @param value  the Integer to add to this ValueList
	 */
	public void append(Integer value);

	/**
	 * Add a Long to the ValueList
	 * 
	 * @param value  the Long to add to this ValueList
	 */
	public void append(Long value);

	/**
	 * Add a Double to the ValueList
	 * 
	 * @param value  the Double to add to this ValueList
	 */
	public void append(Double value);

	/**
	 * Add a byte[] item to the ValueList
	 * 
	 * @param value  the bytes to add to this ValueList
	 */
	public void append(byte[] value);

	/**
	 * Add a ValueList item to the ValueList
	 * 
	 * @param list  the ValueList to add to this ValueList
	 */
	public void append(ValueList list);

	/**
	 * Add a series of ordered objects to the ValueList
	 * 
	 * @param objects  objects to add for later extraction
	 */
	public void append(Object ...objects);
		
	/**
	 * Gets the next item within the ValueList as a String
	 * 
	 * @return the next element in the list as a String
	 */
	public String getNextString();
	
	/**
	 * Gets the next item within the ValueList as a native int
	 * 
	 * @return an int as the next element in the list
	 */
	public int getNextInt();
	
	/**
	 * Gets the next item within the ValueList as a native long
	 * 
	 * @return a long as the next element in the list
	 */
	public long getNextLong();
	
	/**
	 * Gets the next item within the ValueList as a native double
	 * 
	 * @return a double as the next element in the list
	 */
	public double getNextDouble();

	/**
	 * Gets the next item within the ValueList as a byte[]
	 * 
	 * @return the next element in the list as bytes
	 */
	public byte[] getNextBytes();
	
	/**
	 * Gets the next item within the ValueList as a ValueList
	 * 
	 * @return the next element in the list as a ValueList
	 */
	public ValueList getNextList();
	
	/**
	 * Gets the next item within the ValueList as a ValueList
	 * 
	 * @param reuseList  ValueList to reuse when returning.
	 * 
	 * @return the next element in the list as a ValueList
	 */
	public ValueList getNextList(ValueList reuseList);

	/**
	 * Get the next typed object in the sequence of items in the ValueList.
	 *   
	 * @param returnBytes whether the item should be returned as bytes
	 * 
	 * @return the next element in the list as an Object
	 */
	public Object getNextObject(boolean returnBytes);
	
	/**
	 * Get the next typed object in the sequence of items in the ValueList.
	 * 
	 * @return the next element in the list as an Object
	 */
	public Object getNextObject();

	/**
	 * Get the entire content of the list as typed objects.
	 * 
	 * @param returnBytes  whether the items should be returned as bytes
	 * 
	 * @return array of typed objects as the complete content is extracted
	 */
	public Object[] getAll(boolean returnBytes);

	/**
	 * Get the entire content of the list as typed objects.
	 * 
	 * @return array of typed objects as the complete content is extracted
	 */
	public Object[] getAll();

	/**
	 * Skip the given number of elements when reading
	 * 
	 * @param skipNumber the number of elements to skip
	 */
	public void skipNext(int skipNumber);
	
	/**
	 * Reset the reader to access the first element
	 */
	public void resetToFirst();

	/**
	 * Returns the number of items in the ValueList
	 * 
	 * @return the number of items in the list
	 */
	public int length();
	
	/**
	 * Removes all items from the list
	 */
	public void clear();
	
	/**
	 * Close the list
	 */
	public void close();
}
