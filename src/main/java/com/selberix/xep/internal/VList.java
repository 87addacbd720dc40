package com.selberix.xep.internal;

import com.selberix.xep.XEPException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Elements of VList
 *
 * <table>
 *  <tr>
 *	<td>If the item (length byte, type and payload) is shorter than 256 bytes: one length byte counting the whole item, followed by the type and the payload. e.g., [ 3, 1, 0 ]</td>
 *  </tr>
 *	<tr>
 *  <td>If type plus payload is shorter than 65536 bytes: 0, the length of type plus payload in 2 bytes (little-endian), followed by the type and the payload.</td>
 *  </tr>
 *  <tr>
 *  <td>Otherwise: 0, 0, 0, the length of type plus payload in 4 bytes (little-endian), followed by the type and the payload.</td>
 *  </tr>
 *  <tr>
 *  <td>Type has fixed values.</td>
 *  </tr>
 * </table>
 *
 */
public final class VList
{
    /**
     * Distinct type for Latin-1
     */
    private static final byte ITEM_ASCII   = 1;
    /**
     * Distinct type for unicode
     */
    private static final byte ITEM_UNICODE = 2;
    /**
     * Distinct type for positive integers
     */
    private static final byte ITEM_POSINT  = 4;
    /**
     * Distinct type for negative integers
     */
    private static final byte ITEM_NEGINT  = 5;
    /**
     * Distinct type for double
     */
    private static final byte ITEM_DOUBLE  = 8;

    private static final int INITIAL_SIZE  = 100000;

    private boolean isUnicode              = false;
    private String  serverLocale           = "ISO8859_1";

    /**
     * Byte array used as user data in the application.
     */
    private byte[]  data;
    /**
     * Current length of the byte array
     */
    private int     length;
    /**
     * Payload length of the element being read
     */
    private int     elLength;
    /**
     * Flag which indicates if the last read element is null
     */
    private boolean isNull;
    /**
     * Offset of the type byte of the element being read
     */
    private int     readOffset;
    private int     lastReadOffset;
    private int     oldLength;

    /**
     * Default constructor
     *
     */
    public VList()
    {
        data = new byte[INITIAL_SIZE];
        length = 0;
        lastReadOffset = 0;
        readOffset = 0;
    }

    /**
     * Parameterized constructor
     *
     * @param ba byte array
     * @param iu unicode flag
     * @param sl server locale
     */
    public VList(byte[] ba, boolean iu, String sl)
    {
	isNull = false;
	lastReadOffset = 0;
	readOffset = 0;
	
        // A source larger than INITIAL_SIZE bytes gets an array of its own size.
        data = new byte[Math.max(INITIAL_SIZE, ba.length)];
        System.arraycopy(ba, 0, data, 0, ba.length);
        length = ba.length;
        isUnicode = iu;
        serverLocale = sl;
    }

    /**
     * Parameterized Constructor
     *
     * @param iu unicode flag
     * @param sl server locale
     */
    public VList(boolean iu, String sl)
    {
        isUnicode = iu;
        serverLocale = sl;
        data = new byte[INITIAL_SIZE];
        length = 0;
    }

    /**
     * Parameterized Constructor
     *
     * @param size the data array bounding
     */
    public VList(int size)
    {
        data = new byte[size];
        length = 0;
    }

    /**
     *	get length of the data array
     *
     * @return int length
     */
    public final int getLength()
    {
        return length;
    }
    
    /**
     * Copies data from instance variable data and returns as VList
     *  
     * @param l VList
     * 
     * @return VList
     */
    public final VList getVList(VList l)
    {
        byte[] ba;
        
	l.lastReadOffset = 0;
	l.readOffset = 0;
	l.elLength = 0;
	l.isNull = false;
	
	// getBytes reads the next element of this list and advances its read position.
	ba = getBytes();
	// As in getVList(), a null element gives a list flagged as null with no data, and the element's
	// bytes become the list's content.
	if (ba == null) { l.isNull = true; l.length = 0; return l; }
	l.setAuxList(ba);
	    
        return l;
    }

    /**
     * Copies data from instance variable data and returns as VList
     * 
     * @return VList        returns new VList with data equal to 
     *                          instance variable data
     */
    public final VList getVList()
    {
    	VList l = new VList(isUnicode, serverLocale);
        byte[] ba;

        l.lastReadOffset = 0;
        l.readOffset = 0;
        l.elLength = 0;
        l.isNull = false;

        ba = getBytes();
        // A null element yields a list flagged as null with no data.
        if (ba == null) { l.isNull = true; return l; }

        // The returned list shares the freshly copied payload array as its data.
        l.data = ba;
        l.length = ba.length;

        return l;
    }

    /**
     * Returns instance variable data
     * 
     * @return byte[]
     */
    public final byte[] getData()
    {
        return data; //returns the wire format
    }

    /**
     * 
     * @return byte[] byte array containing values of instance variable data
     */
    public final byte[] copyData()
    {
        byte[] b = new byte[length];
        System.arraycopy(data, 0, b, 0, length);
        return b;
    }

    /**
     * Instance variable length to 0
     */
    public final void clear()
    {
        length = 0;
    }

    /**
     * Makes item and, if needed, reallocates the byte array for
     * instance variable data, also updates length of instance variable data.     
     *  
     * @param b an array of bytes
     * @param offset array offset
     * @param len length of byte array
     */
    public final void append(byte[] b, int offset, int len)
    {
        int i;

        // length + type
	if (b.length != 0 && len != 0) {
	    i = length;	    
	    // The bytes are wrapped as one ASCII item, so appending a VList nests it as a single
	    // element rather than merging its elements.
	    i = makeItem(i, len+1);
	    data[i] = ITEM_ASCII;
	    try {
                System.arraycopy(b, offset, data, i+1, len);
	    }
	    catch (Exception ex) {
	    	throw new XEPException(ex);
	    }
   	}

        else {

            // Writes three bytes directly without growing data; this relies on spare room left by
            // earlier growth.
            data[length] = 3;
            data[length+1] = ITEM_ASCII;
            data[length+2] = 0;

            length += 3;

       	}

    }

    /**
     * Makes item and, if needed, reallocates the byte array for
     * instance variable data, also updates length of instance variable data.
     * 
     * @param b an array of bytes
     */
    public final void append(byte[] b)
    {
        int i, l;
        
        if (b.length == 0) {
            data[length] = 3;
            data[length+1] = ITEM_ASCII;
            data[length+2] = 0;
            length += 3;
            return;
        }
    	
        i = length;
        l = b.length;
        i = makeItem(i, l+1);
        data[i] = ITEM_ASCII;
        System.arraycopy(b, 0, data, i+1, l);
    }

    /**
     * See {@link #append(int) append(int value)} for details. Same concept
     * is applied.
     * 
     * @param value value to be appended
     */
    public final void append(short value)
    {
        if (value < 0) stuffNegInt(value);
        else stuffPosInt(value);
    }
    
    /**
     * Numbers are encoded as an item of type 4 (positive) or 5 (negative)
     * followed by only as many little-endian bytes as the value needs.
     * 
     * @param value value to be appended
     */
    public final void append(int value)
    {
        if (value < 0) stuffNegInt(value);
        else stuffPosInt(value);
    }

    /**
     * See {@link #append(int) append(int value)} for details. Same concept
     * is applied.
     * 
     * @param value value to be appended
     */
    public final void append(long value)
    {
        if (value < 0) stuffNegLong(value);
        else stuffPosLong(value);
    }

    /**
     * 	Appends the value widened to <code>double</code>, stored as the
     *       8 raw bytes returned by Double.doubleToRawLongBits(value)
     * 
     * @param value value to be appended
     */
    public final void append(float value)
    {
    	
        // The float is widened to double first, so it reads back through getDouble.
        long bits = Double.doubleToRawLongBits(value);
        int i = stuffRawLong(bits, 8);
        data[i] = ITEM_DOUBLE;

    }

    /**
     * Same as {@link #append append(float value)}
     * @param value value to be appended
     */
    public final void append(double value)
    {
        long bits = Double.doubleToRawLongBits(value);
        int i = stuffRawLong(bits, 8);
        data[i] = ITEM_DOUBLE;
    }


    /**
     * Initial data byte array is re-allocated if it cannot handle the 
     * null insertion.
     * 
     * This stores 2 byte value corresponding to the variable type        
     */
    public final void appendNull()
    {
        // Grows only for the two bytes needed; other direct writes rely on the same spare room.
        if (length + 2 > data.length) {
            byte[] byteArray = new byte[data.length + INITIAL_SIZE];
            System.arraycopy(data, 0, byteArray, 0, length);
            data = byteArray;
        }

        // [2, 1] is the null item: header 2 counts itself and the type byte with no payload.
        data[length] = 2;
        data[length+1] = ITEM_ASCII;

        length += 2;
    }
    
    /**
     * Inserts value in the VList
     * 
     * @param value value to be appended
     */
    public final void append(Short value)
    {
        if (value == null) appendNull();
        else append((int) value.shortValue());
    }

    /**
     * Inserts value in the VList
     * 
     *@param value value to be appended
     */
    public final void append(Integer value)
    {
        if (value == null) appendNull();
        else append(value.intValue());
    }

    /**
     * Inserts value in the VList
     * 
     *@param value value to be appended
     */
    public final void append(Long value)
    {
        if (value == null) appendNull();
        else append((long) value.longValue());
    }

    /**
     * Inserts value in the VList
     * 
     *@param value value to be appended
     */
    public final void append(Float value)
    {
        if (value == null) appendNull();
        else append((float) value.floatValue());
    }

    /**
     * Inserts value in the VList
     * 
     *@param value value to be appended
     */
    public final void append(Double value)
    {
        if (value == null) appendNull();
        else append((double) value.doubleValue());
    }

    /**
     * Inserts value in the VList
     * 
     *@param value value to be appended
     */
    public final void append(BigDecimal value)
    {
        if (value == null) appendNull();
        else append(value.toString());
    }
    
    /**
     * Inserts value in the VList
     * 
     *@param value value to be appended
     */
    public final void append(String value)
    {
    	
    	if (value == null) { appendNull(); return; }
    	
    	// An empty string is stored as [3, 1, 0] so it reads back as "" and not as null.
    	if (value.length() == 0) {
    		
    		data[length] = 3;
    		data[length+1] = ITEM_ASCII;
    		data[length+2] = 0;
    		length += 3;
    		return;
    		
    	}
    	
    	// Latin-1 is tried first; stuffUnicode runs only if a char above 255 was found.
    	if (!stuffLatin1(value)) stuffUnicode(value);
    
    }

    /**
     * Initial data byte array is re-allocated if it cannot handle the 
     * addition of ba.
     * 
     * @param ba an array of byte
     */
    public final void setAuxList(byte[] ba)
    {
	isNull = false;
	lastReadOffset = 0;
	readOffset = 0;
	    
        // The array grows only when too small; otherwise the old array is reused and bytes past
        // length are left as they were.
        if (ba.length > data.length)
	    data = new byte[ba.length];
	    
        System.arraycopy(ba, 0, data, 0, ba.length);
        length = ba.length;
    }

    /**
     * Inserts value in the VList
     * 
     *@param time value to be appended
     */
    public final void append(Time time)
    {
    	append(time.toString());
    }

    /**
     * Inserts value in the VList
     * 
     *@param date value to be appended
     */
    public final void append(Date date)
    {
    	append(date.toString());
    }

    /**
     * Inserts value in the VList
     * 
     *@param timestamp value to be appended
     */
    public final void append(Timestamp timestamp)
    {
        append(timestamp.toString());
    }

    /**
     * Inserts value in the VList
     * 
     *@param date value to be appended
     */
    public final void append(java.util.Date date)
    {
        append((new Timestamp(date.getTime())).toString());
    }

    /**
     * Inserts value in the VList
     * 
     *@param value value to be appended
     */
    public final void append(byte value)
    {
        data[length] = 3;
        data[length+1] = ITEM_ASCII;
        // Stored as a one-byte ASCII payload, not as an integer item; read back with getByte.
        data[length+2] = value;
        length += 3;
    }

    /**
     * Inserts value in the VList
     * 
     *@param value value to be appended
     */
    public final void append(Byte value)
    {
    	if (value == null) appendNull();
    	else append(value.byteValue());
    }
 
    /**
     * Inserts value in the VList
     * 
     *@param value value to be appended
     */
    public final void append(char value)
    {
        data[length] = 3;
        data[length+1] = ITEM_ASCII;
	// Only the low 8 bits of the char are kept.
	data[length+2] = (byte) value;
        length += 3;
    }
    
    /**
     * Inserts value in the VList
     * 
     *@param value value to be appended
     */
    public final void append(Character value)
    {
    	if (value == null) appendNull();
    	else append(value.charValue());
    }

    /**
     * Appends 1 if value is <code>true</code>, 0 if value is <code>false</code>
     * 
     * @param value value to be appended
     */
    public final void append(boolean value)
    {
        // Booleans are integer items, read back with getShort or getBooleanW.
        if (value) append(1);
        else append(0);
    }

    /**
     * Appends 1 if value is <code>true</code>, 0 if value is <code>false</code>,
     * and a null element if value is <code>null</code>
     * 
     * @param value value to be appended
     */
    public final void append(Boolean value)
    {
        if (value == null) appendNull();
    	else append(value.booleanValue());
    }

    /**
     * Append a VList instance
     * 
     * @param list <code>VList</code> reference
     */
    public final void append(VList list)
    {
	append(list.getData(), 0, list.getLength());
    }

    /**
     * Appends the Object
     * 
     * @param obj object to be appended
     * 
     * @throws XEPException
     * 
     * @see #append(VList list)
     * @see #append(String value)
     * @see #append(BigDecimal value)
     * @see #append(Double value)
     * @see #append(Float value)
     * @see #append(Integer value)
     * @see #append(Long value)
     * @see #append(Short value)
     * @see #append(byte[] b)
     * @see #append(char value)
     * @see #appendNull()
     */
    public final void append(Object obj)
    {
        
        if (obj == null) 
            	appendNull();
        else if (obj instanceof VList) {
            append(((VList) obj).getData(), 0, ((VList) obj).getLength());
        }
        else if (obj instanceof String)
            append((String) obj);
        else if (obj instanceof Integer)
            append(((Integer) obj).intValue());
        else if (obj instanceof Long)
            append(((Long) obj).longValue());
        else if (obj instanceof Short)
            append(((Short) obj).shortValue());
        else if (obj instanceof Double)
            append(((Double) obj).doubleValue());
        else if (obj instanceof Float)
            append(((Float) obj).floatValue());
        else if (obj instanceof byte[])
            append((byte[]) obj);
        else if (obj instanceof char[])
            append(new String((char[]) obj));
	else if (obj instanceof java.sql.Time)
		append( ((java.sql.Time) obj).toString());
	else if (obj instanceof java.sql.Date)
		append( ((java.util.Date) obj).toString());
	else if (obj instanceof java.sql.Timestamp)
            append( ((java.sql.Timestamp) obj).toString());
	else if (obj instanceof java.util.Date)
            append( (new java.sql.Timestamp(((java.util.Date) obj).getTime())).toString());
	else if (obj instanceof BigDecimal)
            append(((BigDecimal) obj).toString());
        else 
	    throw new XEPException("Type " + obj.getClass().getName() + " cannot be appended to VList.");
    }

    /**
     * Returns byte array stored in instance variable data
     * 
     * @return byte[]
     * 
     * @see #eltLength()
     */
    public final byte[] getBytes()
    {
        // An element that is null returns null; a one-byte payload of 0 is the empty-string
        // marker.
        if (eltLength()) { return null; }

        else if (elLength == 1 && data[readOffset+1] == 0)
            return new byte[0];

        byte[] b = new byte[elLength];
        System.arraycopy(data, readOffset + 1, b, 0, elLength);

        return b;
    }

    /**
     * Retrieves short long number stored in the instance variable data
     * 
     * @return short
     */
    public final short getShort()
    {
        return (short) getLong();
    }

    /**
     * Retrieves long number stored in the instance variable data
     * 
     * @return int
     */
    public final int getInt()
    {
        byte type;

        // A null element reads as 0; isNull tells it apart from a real zero.
        if (eltLength()) { return 0; }

        type = data[readOffset++];

        // readOffset was advanced past the type byte, so it now points at the payload.
        if      (type == ITEM_POSINT) return (int)grabPosLong(readOffset, elLength);
        else if (type == ITEM_NEGINT) return (int)grabNegLong(readOffset, elLength);
        else throw new XEPException("Invalid number wire type: "+type);
    }

    /**
     * Returns float value of double value retrieved in {@link #getDouble()} 
     * 
     * @return float
     * 
     * @see #getDouble()
     */
    public final float getFloat()
    {
	return (float) getDouble();
    }

    /**
     * Returns <code>true</code> if object is null, <code>false</code> otherwise
     * 
     * @return boolean
     */
    public final boolean isNull()
    {
    	return isNull;
    }

    /**
     * Returns Short wrapper object
     * 
     * @return Short
     * 
     * @see #getShort()
     * @see #isNull()
     */
    public final Short getShortW()
    {
    	long l = getLong();
    	// getLong sets isNull through eltLength, so the flag reflects this element.
    	if (isNull) return null;
    	return new Short((short) l);
    }

    /**
     * Returns Int wrapper
     * 
     * @return Integer
     * 
     * @see #getInt()
     * @see #isNull()
     */
    public final Integer getIntegerW()
    {
    	int i = getInt();
    	if (isNull) return null;
    	return new Integer(i);
    }

    /**
     * Returns Long wrapper
     * 
     * @return Long
     * 
     * @see #getLong()
     * @see #isNull()
     */
    public final Long getLongW()
    {
    	long l = getLong();
    	if (isNull) return null;
    	return new Long(l);
    }

    /**
     * Returns double value Float wrapped
     * 
     * @return Float
     * 
     * @see #getDouble()
     * @see #isNull()
     */
    public final Float getFloatW()
    {
    	double d = getDouble();
    	if (isNull) return null;
    	return new Float((float) d);
    }

    /**
     * Returns double value Double wrapped
     * 
     * @return Double
     * 
     * @see #getDouble()
     * @see #isNull()
     */
    public final Double getDoubleW()
    {
    	double d = getDouble();
    	if (isNull) return null;
    	return new Double(d);
    }

    /**
     * Returns a BigDecimal object instance from data byte array
     * 
     * @return BigDecimal
     * 
     * @see #getString()
     * @see #isNull()
     */
    public final BigDecimal getBigDecimal()
    {
    	String s = getString();
    	if (s == null) return null;
    	return new BigDecimal(s);
    	
    }

    /**
     * Returns byte value that corresponds to one payload byte in the byte array
     * data
     * 
     * @return byte
     * 
     * @see #eltLength()
     */
    public final byte getByte()
    {
	    // A null element reads as 0; isNull tells it apart from a real zero.
	    if (eltLength()) { return 0; }
	    return data[readOffset+1];
    }

    /**
     * Returns Boolean wrapper value
     * 
     * @return Boolean
     * 
     * @see getShortW()
     * @see isNull
     */
    public final Boolean getBooleanW()
    {
    	Short b = getShortW();
    	if (isNull) return null;
    	// Any nonzero value reads as true.
    	return b.shortValue() != 0;
    }

    /**
     * Returns char value that corresponds to one payload bytes in the byte array
     * data
     * 
     * @return  char
     * 
     * @see #eltLength()
     */
    public final char getChar()
    {
        if (eltLength()) { return 0; }
	return (char)data[readOffset+1];
    }
    
    /**
     * Gets a SQL <code>java.sql.Date</code> object instance
     * 
     * @return java.sql.Date
     * 
     * @see #getString()
     * @see Date.valueOf(s)
     */
    public final Date getSQLDate()
    {
	String s = getString();
	if (s == null) return null;
	return Date.valueOf(s);
    }
    
    /**
     * Gets a <code>java.util.Date</code> object instance
     * 
     * @return java.util.Date
     * 
     * @see #getString()
     * @see Timestamp.valueOf(s)
     * @see java.util.Date(Timestamp.valueOf(s).getTime())
     */
    public final java.util.Date getUtilDate()
    {
	String s = getString();
    if (s == null) return null;
    return new java.util.Date(Timestamp.valueOf(s).getTime());
    }

    /**
     * Gets a SQL <code>java.sql.Time</code> object instance
     * 
     * @return java.sql.Time
     * 
     * @see #getString()
     * @see Time.valueOf(s)
     */
    public final Time getSQLTime() 
    {
	String s = getString();
	if (s == null) return null;
	return Time.valueOf(s);
    }

    /**
     * Gets a SQL <code>java.sql.Timestamp</code> object instance
     * 
     * @return java.sql.Timestamp
     * 
     * @see #getString()
     * @see Timestamp.valueOf(s)
     */
    public final Timestamp getSQLTimestamp()
    {
	String s = getString();
	if (s == null) return null;
	return Timestamp.valueOf(s);
    }

    /**
     * Gets a <code>java.lang.Character</code> object instance. Wraps a 
     * char primitive.
     * 
     * @return java.lang.Character
     * 
     * @see #eltLength()
     */
    public final Character getCharW()
    {
	if (eltLength()) { return null; }
	return new Character((char)data[readOffset+1]);
    }

    /**
     * Gets a <code>java.lang.Byte</code> object instance. Wraps a 
     * byte primitive.
     * 
     * @return java.lang.Byte
     * 
     * @see #eltLength()
     */
    public final Byte getByteW()
    {
	if (eltLength()) { return null; }
	return new Byte(data[readOffset+1]);
    }

    /**
     * Gets the integer number stored in the data array
     * 
     * @return long
     * 
     * @see #eltLength()
     * @see #grabNegLong(int, int)
     * @see #grabPosLong(int, int)
     */
    public final long getLong()
    {
        byte type;

        if (eltLength()) { return 0; }

        type = data[readOffset++];

        if      (type == ITEM_POSINT) return grabPosLong(readOffset, elLength);
        else if (type == ITEM_NEGINT) return grabNegLong(readOffset, elLength);
        else throw new XEPException("Invalid number wire type: "+type);
    }

    /**
     * Gets the number stored in the data array
     * 
     * @return double
     * 
     * @see #eltLength()
     * @see #grabIEEEDouble(int, int)
     */
    public final double getDouble()
    {
    	byte type;
    	
    	if (eltLength()) { return 0.0; }
    	
    	type = data[readOffset++];
    	
    	if (type == ITEM_DOUBLE) return grabIEEEDouble(readOffset, elLength);
        else throw new XEPException("Invalid type: "+type);
    }

    /**
     * Reads the raw bits of a double; the last byte decides whether they are
     * sign-extended.
     * 
     * @param pos offset of the first payload byte
     * @param len number of payload bytes
     * @return the decoded double
     */
    private double grabIEEEDouble(int pos, int len)
    {
	boolean mangle;
	long lval;

	// A double whose last raw byte has the sign bit set is read through grabNegLong, otherwise
	// through grabPosLong; the 8-byte payload written by append(double) is taken whole either way.
	mangle = (data[pos+len-1] < 0);
	lval = (mangle ? grabNegLong(pos, len) : grabPosLong(pos, len));

	return Double.longBitsToDouble(lval);
    }

    /**
     * Extracts an object from data and do a type proper casting.
     * 
     * @return Object
     * 
     * @throws XEPException
     * 
     * @see #eltLength()
     * @see #getString()
     * @see #getUnicodeString()
     * @see #grabIEEEDouble(int, int)
     * @see #grabNegLong(int, int)
     * @see #grabPosLong(int, int)
     * @see #ITEM_ASCII
     * @see #ITEM_UNICODE
     * @see #ITEM_POSINT
     * @see #ITEM_NEGINT
     * @see #ITEM_DOUBLE
     */
    public final Object getObject()
    {
	byte listType;
    	
    	if (eltLength()) { return null; }
    	
    	listType = data[readOffset++];
    	
    	// Integers come back as Long and doubles as Double whatever width was written.
    	if      (listType == ITEM_ASCII) return new String(data, readOffset, elLength, StandardCharsets.ISO_8859_1);
    	else if (listType == ITEM_UNICODE) return getUnicodeString();
    	else if (listType == ITEM_POSINT) return grabPosLong(readOffset, elLength);
        else if (listType == ITEM_NEGINT) return grabNegLong(readOffset, elLength);
    	else if (listType == ITEM_DOUBLE) return grabIEEEDouble(readOffset, elLength);
    	else throw new XEPException("Invalid type wire.");
    }

    /**
     * 
     * @return String
     * 
     * @see #eltLength()
     * @see #getUnicodeString()
     */
    public final String getString()
    {
        byte listType;

        if (eltLength()) { return null; }

        listType = data[readOffset++];

        // A one-byte payload of 0 is read as "" for any type byte.
        if (elLength == 1 && data[readOffset] == 0)
            return "";

        else if (listType == ITEM_ASCII)
            return new String(data, readOffset, elLength, StandardCharsets.ISO_8859_1);

        else if (listType == ITEM_UNICODE)
            return getUnicodeString();

        else 
            throw new XEPException("Invalid type wire.");
    }

    /**
     * Decodes the current payload as little-endian UTF-16 characters.
     * 
     * @return String
     */
    private String getUnicodeString()
    {	
    	int l, i;

        // elLength is halved in place because the payload holds two bytes per char; later reads of
        // elLength see the char count.
        i = readOffset; l = (elLength >>>= 1);
        char[] c = new char[l];

        for (int j = 0; j < l; j++, i+=2)
            c[j] = (char)(((int)data[i] & 0xff) | (((int)data[i+1]) << 8));

        return new String(c);
    }
    
    /**
     * Determines if the end of data array has exceeded
     * 
     * @return <code>true</code>, if the end of the array has exceeded.
     * 		   <code>false</code>, otherwise
     */
    public final boolean atEnd()
    {
        // True once the read position has passed the last element.
        if (lastReadOffset >= length)
            return true;
        else
            return false;
    }

    /**
     * Counts the elements and rewinds to the start of the list.
     * 
     * @return int
     * 
     * @see #skip(int)
     */
    public final int count()
    {
        int i = 0;

        while (skip(1)) i++;

        // count leaves the read position at the start so the array getters can read the elements
        // right after it.
        lastReadOffset = 0;
        readOffset = 0;

        return i;
    }

    /**
     * Moves the read position past the given number of elements.
     * 
     * @param items number of elements to skip
     * 
     * @return <code>true</code>, if the elements were skipped
     * 		   <code>false</code>, if the end of the list was reached
     */
    public final boolean skip(int items) {
	int i, j;

        i = lastReadOffset;

        for (j = 0; j < items; j++) {

            // Reaching exactly length means the list ended cleanly; any other overrun is caught by
            // the checks below.
            if (i == length)
                return false;

            if (data[i] != 0)
                i += ((int) data[i]) & 0xff;

            else {

                // The two-byte length needs bytes i+1 and i+2 inside the list.
                if (i + 2 >= length)
                    throw new XEPException("Incorrect List Format.");
                    
                int len = (((int) data[i+1]) & 0xff) | 
                          ((((int) data[i+2]) & 0xff) << 8);
                      
                if (len == 0) {                    
                    if (i+6 >= length)
                       throw new XEPException("Incorrect List Format.");
                      
                    len = ((((int) data[i+3]) & 0xff)       |
                          ((((int) data[i+4]) & 0xff) << 8)  |
                          ((((int) data[i+5]) & 0xff) << 16) |
                          ((((int) data[i+6]) & 0xff) << 24));
                    // Rejects lengths that would overflow when the 4 extra header bytes are added.
                    if (len < 0 || len > Integer.MAX_VALUE - 4)
                        throw new XEPException("Incorrect List Format.");
                    // The 4 extra length bytes are folded into len so the common step below skips
                    // all 7 header bytes.
                    len += 4;
                }
                // The element must lie fully inside length, counting the three header bytes.
                if (len > length - i - 3)
                    throw new XEPException("Incorrect List Format.");
		i += len + 3;
            }
        }

        lastReadOffset = i;

        return true;
    }


    /**
     * 
     * @return short[]
     */
    public final short[] getShortArray()
    {
        int len = count();
        short[] sArray = new short[len];

        for (int i = 0; i < len; i++)
            sArray[i] = getShort();

        return sArray;
    }

    /**
     * 
     * @return Short[]
     */    
    public final Short[] getShortWArray()
    {
        int len = count();
        Short[] sArray = new Short[len];

        for (int i = 0; i < len; i++)
            sArray[i] = getShortW();

        return sArray;
    }


    /**
     * 
     * @return int[]
     */
    public final int[] getIntArray()
    {
        int len = count();
        int[] iArray = new int[len];

        for (int i = 0; i < len; i++)
            iArray[i] = getInt();

        return iArray;
    }

    /**
     * 
     * @return Integer[]
     */    
    public final Integer[] getIntWArray()
    {
        int len = count();
        Integer[] iArray = new Integer[len];

        for (int i = 0; i < len; i++)
            iArray[i] = getIntegerW();

        return iArray;
    }


    /**
     * 
     * @return long[]
     */
    public final long[] getLongArray()
    {
        int len = count();
        long[] lArray = new long[len];

        for (int i = 0; i < len; i++)
            lArray[i] = getLong();

        return lArray;
    }

    /**
     * 
     * @return Long[]
     */    
    public final Long[] getLongWArray()
    {
        int len = count();
        Long[] lArray = new Long[len];

        for (int i = 0; i < len; i++)
            lArray[i] = getLongW();

        return lArray;
    }


    /**
     * 
     * @return String[]
     */
    public final String[] getStringArray()
    {
        int len = count();
        String[] sArray = new String[len];

        for (int i = 0; i < len; i++)
            sArray[i] = getString();

        return sArray;
    }

    /**
     * 
     * @return double[]
     */
    public final double[] getDoubleArray()
    {
        int len = count();
        double[] dArray = new double[len];

        for (int i = 0; i < len; i++)
            dArray[i] = getDouble();

        return dArray;
    }

    /**
     * 
     * @return Double[]
     */    
    public final Double[] getDoubleWArray()
    {
        int len = count();
        Double[] dArray = new Double[len];

        for (int i = 0; i < len; i++)
            dArray[i] = getDoubleW();

        return dArray;
    }

    /**
     * 
     * @return Float[]
     */    
    public final Float[] getFloatWArray()
    {
        int len = count();
        Float[] fArray = new Float[len];

        for (int i = 0; i < len; i++)
            fArray[i] = getFloatW();

        return fArray;
    }

    /**
     * 
     * @return float[]
     */
    public final float[] getFloatArray()
    {
        int len = count();
        float[] fArray = new float[len];

        for (int i = 0; i < len; i++)
            fArray[i] = getFloat();

        return fArray;
    }

    /**
     * 
     * @return Boolean[]
     */
    public final Boolean[] getBooleanWArray()
    {
        int len = count();
        Boolean[] bArray = new Boolean[len];

        for (int i = 0; i < len; i++)
            bArray[i] = getBooleanW();

        return bArray;
    }

    /**
     * 
     * @return boolean[]
     */
    public final boolean[] getBooleanArray()
    {
        int len = count();
        boolean[] bArray = new boolean[len];

        for (int i = 0; i < len; i++)
            bArray[i] = (getShort() != 0);

        return bArray;
    }

    /**
     * 
     * @return BigDecimal[]
     */
    public final BigDecimal[] getBigDecimalArray()
    {
        int len = count();
        BigDecimal[] bdArray = new BigDecimal[len];

        for (int i = 0; i < len; i++)
        	bdArray[i] = getBigDecimal();

        return bdArray;
    }

    /**
     * 
     * @return Byte[]
     */
    public final Byte[] getByteWArray()
    {
        int len = count();
        Byte[] byteArray = new Byte[len];

        for (int i = 0; i < len; i++)
        	byteArray[i] = getByteW();

        return byteArray;
    }

    /**
     * 
     * @return Character
     */
    public final Character[] getCharWArray()
    {
        int len = count();
        Character[] charArray = new Character[len];

        for (int i = 0; i < len; i++)
        	charArray[i] = getCharW();

        return charArray;
    }

    /**
     * 
     * @return Date
     */
    public final Date[] getSQLDateArray()
    {
	int len = count();
        Date[] dates = new Date[len];
	for (int i = 0; i < len; i++)
	    dates[i] = getSQLDate();
	return dates;
    }
		
    /**
     * 
     * @return Time[]
     */
    public final Time[] getTimeArray()
    {
	int len = count();
        Time[] times = new Time[len];
	for (int i = 0; i < len; i++)
	    times[i] = getSQLTime();
	return times;
    }

    /**
     * 
     * @return Timestamp[]
     */
    public final Timestamp[] getTimestampArray()
    {
	int len = count();
        Timestamp[] timestamps = new Timestamp[len];
	for (int i = 0; i < len; i++)
	    timestamps[i] = getSQLTimestamp();
	return timestamps;
    }

    /**
     * 
     * @return Date[]
     */
    public final java.util.Date[] getUtilDateArray()
    {
	int len = count();
        java.util.Date[] dates = new java.util.Date[len];
	for (int i = 0; i < len; i++)
	    dates[i] = getUtilDate();
	return dates;
    }

    /*********************/
    /** WRITE INTERNALS **/
    /*********************/

    private boolean stuffLatin1(String s)
    {
        int l = s.length();
	int offset;
	int origLength = length;

	offset = makeItem(length, l + 1);
	data[offset++] = ITEM_ASCII;

	for (int i = 0; i < l; i++) {
	    char c = s.charAt(i);
	    // Any char above 255 cannot be stored as one byte, so the whole string is written as
	    // UTF-16 instead.
	    if (c > 255) {
		// Rewinding length discards the partly written Latin-1 item so stuffUnicode can rewrite it
		// at the same offset; bytes already written beyond length are simply overwritten.
		length = origLength;
		return false;
	    }
	    data[offset+i] = (byte) c;
	}
	return true;
    }
    
    private void stuffUnicode(String s)
    {
	int i;
        int l = s.length();

	i = length;
	i = makeItem(i, (l * 2) + 1);

	data[i++] = ITEM_UNICODE;

        for (int j = 0; j < l; j++, i+=2) {
            char c = s.charAt(j);
            // Each char is written low byte first, matching the little-endian decode in
            // getUnicodeString.
            data[i] = (byte) c;
            data[i+1] = (byte) (c >> 8);
        }
    }

    // Writes the item header for len bytes (type + payload) at off, growing
    // data if needed; returns the offset of the type byte.
    private int makeItem(int off, int len) {
        
        // Growth is based on length, so off must equal length; every caller passes the current
        // length. Up to 7 header bytes come before the len bytes.
        if (length + len + 7 > data.length) {

            // The new array gets INITIAL_SIZE spare bytes beyond the item so that small appends
            // that write data directly without growing still have room.
            byte[] byteArray = new byte[length + len + INITIAL_SIZE];
            System.arraycopy(data, 0, byteArray, 0, length);
            data = byteArray;

        }
	
        // Lengths below 255 still fit in one byte after adding the header byte itself, e.g. len
        // 254 is stored as 255; len 255 would need 256 and falls to the two-byte form.
        if (len < 255) {
            len++;
            // length is advanced here by the whole item, so callers fill the type and payload at
            // the returned offset without touching length again.
            length += len;
            data[off] = (byte) len;
            return off+1;
        }

        else if (len < 65536) {
            length += len+3;
            data[off] = 0; data[off+1] = (byte)len; data[off+2] = (byte)(len >> 8);
            return off+3;
        }

        else {
            // Four-byte form: three zero bytes plus four length bytes, hence 7 header bytes.
            length += len+7;

            data[off] = 0; 
            data[off+1] = 0;
            data[off+2] = 0;
            data[off+3] = (byte) len; 
            data[off+4] = (byte)(len>>8); 
            data[off+5] = (byte)(len>>16);
            data[off+6] = (byte)(len>>24);
            return off+7;
        }
    }

    private void stuffNegInt(int value)
    {
        int i = length;

        // Negative values are stored as their low bytes with the leading 0xff bytes dropped; the
        // reader sign-extends them back, e.g. -300 is [0xd4, 0xfe].
        if (value < -65536) {

            if (value < -16777216) {
                i = makeItem(i, 5);
                data[i+4] = (byte)(value >> 24);
            }

            else
                i = makeItem(i, 4);

            data[i+3] = (byte)(value >> 16);
            data[i+2] = (byte)(value >> 8);
            data[i+1] = (byte) value;
        }

        else if (value < -256) {
            i = makeItem(i, 3);
            data[i+2] = (byte)(value >> 8);
            data[i+1] = (byte) value;
        }

        else if (value != -1) {
            i = makeItem(i, 2);
            data[i+1] = (byte) value;
        }

        else
            i = makeItem(i, 1);

        data[i] = ITEM_NEGINT;
    }

    private void stuffPosInt(int value)
    {
        int i = length;

        if (value > 65535) {

            if (value > 16777215) {
                i = makeItem(i, 5);
                data[i+4] = (byte)(value >> 24);
            }

            else

                i = makeItem(i, 4);

            data[i+3] = (byte)(value >> 16);
            data[i+2] = (byte)(value >> 8);
            data[i+1] = (byte) value;
        }

        else if (value > 255) {
            i = makeItem(i, 3);

            data[i+2] = (byte)(value >> 8);
            data[i+1] = (byte) value;
        }

        else if (value != 0) {
            i = makeItem(i, 2);
            data[i+1] = (byte) value;
        }

        else
            i = makeItem(i, 1);

        data[i] = ITEM_POSINT;
    }

    private void stuffPosLong(long value)
    {
        int len;

        if (value > 4294967295L)

            if (value > 281474976710655L)

                if (value > 72057594037927935L)
		    len = 8;
                else 
		    len = 7;

            else {
		if (value > 1099511627775L)
		    len = 6;
		else 
		    len = 5;

	    }

        else if (value > 65535L)

            if (value > 16777215L)
                len = 4;

            else
                len = 3;

        else if (value > 255L)
            len = 2;

        else if (value > 0)
            len = 1;

        else
            len = 0;

        int i = stuffRawLong(value, len);

        data[i] = ITEM_POSINT;
    }

    private void stuffNegLong(long value)
    {
        int len;

        if (value < -4294967296L)

            if (value < -281474976710656L)

                if (value < -72057594037927936L)
                    len = 8;

                else
                    len = 7;

            else

                if (value < -1099511627776L)
                    len = 6;

                else
                    len = 5;

        else if (value < -65536L)

            if (value < -1048576L)
                len = 4;

            else
                len = 3;

        else if (value < -256L)
            len = 2;

        else if (value < -1)
            len = 1;

        else
            len = 0;

        int i = stuffRawLong(value, len);

        data[i] = ITEM_NEGINT;
    }

    private int stuffRawLong(long value, int len)
    {
        int i = length;

        i = makeItem(i, len+1);

        // Cases fall through on purpose, so len 3 writes bytes 3, 2 and 1 in turn; len 0 writes
        // only the header and the type byte slot.
        switch (len) {
            case 8: data[i+8] = (byte)(value >> 56);
            case 7: data[i+7] = (byte)(value >> 48);
            case 6: data[i+6] = (byte)(value >> 40);
            case 5: data[i+5] = (byte)(value >> 32);
            case 4: data[i+4] = (byte)(value >> 24);
            case 3: data[i+3] = (byte)(value >> 16);
            case 2: data[i+2] = (byte)(value >> 8);

            case 1: data[i+1] = (byte) value;
        }

        // Returned offset is the type byte slot; the caller must write the type there.
        return i;
    }

    /********************/
    /** READ INTERNALS **/
    /********************/

    // Decodes the header of the next element: sets readOffset to its type byte,
    // elLength to its payload length and advances lastReadOffset past it.
    // Returns true if the element is null.
    private boolean eltLength()
    {
	    isNull = false;
        readOffset = lastReadOffset;

        if (data[readOffset] == 0) {

            if (readOffset+3 > length)
            	throw new XEPException("Incorrect list format: " +
                                       (readOffset+3) + " > " + length);
                                       
            elLength = (((int)data[readOffset+1]) & 0xff) |
                       ((((int)data[readOffset+2]) & 0xff) << 8);

		    readOffset += 3;

	    	// A two-byte length of 0 marks the long form, where a four-byte little-endian length
	    	// follows the three header bytes.
	    	if (elLength == 0) {
	    		if (readOffset+4 > length)
	    			throw new XEPException("Incorrect list format: " +
	    			                       (readOffset+4) + " > " + length);

        		elLength = (((int)data[readOffset]) & 0xff)       |
                   	   	   (((int)data[readOffset+1]) & 0xff) << 8  |
                   	   	   (((int)data[readOffset+2]) & 0xff) << 16 |
                   	   	   (((int)data[readOffset+3]) & 0xff) << 24;

			readOffset += 4;
	    	}

	    	// The two- and four-byte lengths count type plus payload, so removing the type byte
	    	// leaves the payload size.
	    	elLength--;
        }

        else {

	    	// A single byte 1 as header is a one-byte item with no type, also read as null; only
	    	// the header byte is consumed.
	    	if (data[readOffset] == 1) {
	        	lastReadOffset++;
	    		elLength = 0;
		    	isNull = true;
		    	return isNull;
		    }
	    
            if (readOffset >= length)
                throw new XEPException("Incorrect list format: " +
                                        readOffset + " >= " + length);

            elLength = ((int) (data[readOffset++])) & 0xff;

            // The one-byte header counts itself and the type byte, so subtracting 2 leaves the
            // payload size, e.g. [3, 1, 0] gives elLength 1.
            elLength -= 2;
        }

        // The payload must fit before length with one byte to spare for the type byte; a negative
        // elLength means a short header (a one-byte header below 2) and is rejected here.
        if (elLength < 0 || elLength >= length - readOffset)

            throw new XEPException("Incorrect list format: " +
                                   ((long) readOffset + elLength + 1) + " > " + length);

        // lastReadOffset always points at the header of the next element: type byte, then elLength
        // payload bytes.
        lastReadOffset = readOffset + elLength + 1;	    

	// A two-byte item [2, 1] decodes to elLength 0 with type byte 1, which is how appendNull
	// writes a null; an empty string is written as [3, 1, 0] and so is not null.
	if (elLength == 0 && data[readOffset] == 1)
		isNull = true;
	    
	return isNull;
    }



    private long grabPosLong(int i, int l) {
        long num = 0;

        switch (l) {
            case 8:
                // The top byte is shifted in signed; a negative result means the value does not
                // fit a positive long.
                num = ((long) data[i+7]) << 56;
                if (num < 0) throw new XEPException("Numeric value out of range.");

            case 7:
                num |= (((long) data[i+6]) & 0xff) << 48;

            case 6:
                num |= (((long) data[i+5]) & 0xff) << 40;

            case 5:
                num |= (((long) data[i+4]) & 0xff) << 32;

            // The high byte is masked and cast to long before shifting by 24 so bit 31 does not
            // make the int result negative.
            case 4: num |= ((((long) data[i+3]) & 0xff) << 24) |
                           ((((int) data[i+2]) & 0xff) << 16 ) |
                           ((((int) data[i+1]) & 0xff) << 8  ) |
                           (((int) data[i]) & 0xff);

                return num;

            case 3:
                num |= ((((int) data[i+2]) & 0xff) << 16) |
                       ((((int) data[i+1]) & 0xff) << 8) |
                       (((int) data[i]) & 0xff);
                return num;

            case 2:
                num |= ((((int) data[i+1]) & 0xff) << 8) |
                       (((int) data[i]) & 0xff);
                return num;

            case 1:
                num |= (((int) data[i]) & 0xff);
                return num;

            case 0:
                return num;

            default: throw new XEPException("Numeric value out of range.");
        }

    }

    private long grabNegLong(int i, int l) {
    	int i1, i2;

        switch (l) {
            case 0:
                return -1L;

            case 1:
                return (((int) data[i]) & 0xff) |
                       0xffffffffffffff00L;

            case 2:
                return (((int) data[i+1]) & 0xff) << 8 |
                       (((int) data[i]) & 0xff) |
                       0xffffffffffff0000L;

            case 3:
                return (((int) data[i+2]) & 0xff) << 16 |
                       (((int) data[i+1]) & 0xff) << 8 |
                       (((int) data[i]) & 0xff) |
                       0xffffffffff000000L;

            case 4:
                return (((int) data[i+3]) & 0xff) << 24 |
                       (((int) data[i+2]) & 0xff) << 16 |
                       (((int) data[i+1]) & 0xff) << 8 |
                       (((int) data[i]) & 0xff) |
                       0xffffffff00000000L;

            // For 8 bytes the top byte stays signed; a non-negative high word would not be a
            // negative value and is rejected.
            case 8:
                // handle sign...
                i1 = (((int) data[i+7]) << 24 ) |
                   (((int) data[i+6]) & 0xff) << 16 |
                   (((int) data[i+5]) & 0xff) << 8 |
                   (((int) data[i+4]) & 0xff);
                if (i1 >= 0) throw new XEPException("Numeric value out of range.");
                break;

            case 7:
                i1 = (((int) data[i+6]) & 0xff) << 16 |
                   (((int) data[i+5]) & 0xff) << 8 |
                   (((int) data[i+4]) & 0xff) |
                   0xff000000;
                break;

            case 6:
                i1 = (((int) data[i+5]) & 0xff) << 8 |
                   (((int) data[i+4]) & 0xff) |
                   0xffff0000;
                break;

            case 5:
                i1 = (((int) data[i+4]) & 0xff) |
                   0xffffff00;
                break;

            default:
                throw new XEPException("Numeric value out of range.");
        }

        i2 =    (((int) data[i+3]) & 0xff) << 24 |
                (((int) data[i+2]) & 0xff) << 16 |
                (((int) data[i+1]) & 0xff) << 8 |
                (((int) data[i]) & 0xff);

        // The lower word is masked to 32 bits so its sign does not spill into the upper word.
        return (((long) i1) << 32) | (((long) i2) & 0xffffffffL);
    }


    static void write4ByteInt(byte[] ba, int offset, int val) {
        ba[offset ]     = (byte) val;
        ba[offset + 1]  = (byte) (val >> 8);
        ba[offset + 2]  = (byte) (val >> 16);
        ba[offset + 3]  = (byte) (val >> 24);
    }

    /*
     * Turns the elements appended since oldLength (after the 2 reserved bytes)
     * into a single nested-list element, widening the header if needed.
     */ 
    private void wrapArray() {
        // The span includes the two bytes reserved by the array appenders, so byteLen counts
        // header, type and every element; e.g. three one-byte-header items of 3 bytes each give
        // 11.
        int byteLen = (length - oldLength);	

        // An array with no elements is an empty item, as an empty byte[] is, not a null one.
        if (byteLen == 2) {
            length = oldLength;
            append(new byte[0]);
        }

        // A span below 255 fits the one-byte header in the two reserved bytes; the type byte makes
        // the nested list read back as ASCII bytes.
        else if (byteLen < 255) {
            data[oldLength] = (byte) byteLen;
            data[oldLength+1] = ITEM_ASCII;
        }
        
        else if (byteLen < 65536) {
            // The two- and four-byte forms need 4 or 8 header bytes, so the elements are moved
            // right by 2 or 6; arraycopy handles the overlap.
            System.arraycopy(data, oldLength+2, data, oldLength + 4, byteLen);

            // The two-byte length counts the type byte and the elements: the span less the two
            // reserved bytes, plus one.
            data[oldLength] = 0;
            data[oldLength+1] = (byte) (byteLen - 1);
            data[oldLength+2] = (byte) ((byteLen - 1) >> 8);
            data[oldLength+3] = ITEM_ASCII;

            // length grows by the shift
            length += 2;
        }
        
        else {
            System.arraycopy(data, oldLength+2, data, oldLength + 8, byteLen);

            data[oldLength] = 0;
            data[oldLength+1] = 0; 
            data[oldLength+2] = 0; 
            data[oldLength+3] = (byte) (byteLen - 1);
            data[oldLength+4] = (byte) ((byteLen - 1) >> 8);
            data[oldLength+5] = (byte) ((byteLen - 1) >> 16);
            data[oldLength+6] = (byte) ((byteLen - 1) >> 24);
            data[oldLength+7] = ITEM_ASCII;

            length += 6;
        }
    }
    
    /**
     * Adds the String array to the data array.  Note: calls append(String) above
     * and wraps the elements as one nested list element.
     * 
     * @param array reference to String[]
     */
    public final void append(String[] array) {
	// oldLength marks where the nested list header goes; two bytes are reserved and wrapArray
	// fills or widens them afterwards.
	oldLength = length;
	// The reserve does not grow data; the first element append grows it when needed.
	length += 2;
	for (int i = 0; i < array.length; i++)
	    append(array[i]);
        wrapArray();
    }

    /**
     * Adds the int array to the data array.  Note: calls append(int) above
     * and wraps the elements as one nested list element.
     * 
     * @param array reference to int[]
     */
    public final void append(int[] array) {
	oldLength = length;
	length += 2;
	for (int i = 0; i < array.length; i++)
	    append(array[i]);
        wrapArray();
    }

    /**
     * Adds the Integer array to the data array.  Note: calls append(Integer) above
     * and wraps the elements as one nested list element.
     * 
     * @param array reference to Integer[]
     */
    public final void append(Integer[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    /**
     * Adds the long array to the data array.  Note: calls append(long) above
     * and wraps the elements as one nested list element.
     * 
     * @param array reference to long[]
     */
    public final void append(long[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    /**
     * Adds the Long array to the data array.  Note: calls append(Long) above
     * and wraps the elements as one nested list element.
     * 
     * @param array reference to Long[]
     */
    public final void append(Long[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    
    public final void append(double[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    public final void append(Double[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    public final void append(short[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    public final void append(Short[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    public final void append(float[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    public final void append(Float[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    public final void append(boolean[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    public final void append(java.sql.Date[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) appendNull();
            else append(array[i].toString());
        }
        wrapArray();
    }

    public final void append(java.sql.Time[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) appendNull();
            else append(array[i].toString());
        }
        wrapArray();
    }

    public final void append(java.sql.Timestamp[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) appendNull();
            else append(array[i].toString());
        }
        wrapArray();
    }

    public final void append(java.util.Date[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) appendNull();
            else append(new java.sql.Timestamp(array[i].getTime()).toString());
        }
        wrapArray();
    }

    public final void append(Boolean[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    /**
     * Adds the BigDecimal array to the data array.  Note: calls append(BigDecimal) above
     * and wraps the elements as one nested list element.
     * 
     * @param array reference to BigDecimal[]
     */
    public final void append(BigDecimal[] array) {
	oldLength = length;
	length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    public final void append(Byte[] array) {
        oldLength = length;
        length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    public final void append(Character[] array) {
        oldLength = length;
        length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }

    public final void append(Object[] array) {
        oldLength = length;
        length += 2;
        for (int i = 0; i < array.length; i++)
            append(array[i]);
        wrapArray();
    }
}
