/*
 * Wraps a native value list that is held as a long handle in __impl, and forwards that handle with
 * every append, read and position call to a matching native method. The constructors either have
 * native code allocate a new list, optionally bound to a connection handle or given a starting
 * buffer size, or adopt a handle that already exists. The getNext methods, skipNext and
 * resetToFirst read the list back and move through it in native code. close frees the native list
 * and sets the handle to 0, so the wrapper should not be used after that.
 */
package com.selberix.globals.internal;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.ValueList;
import com.selberix.globals.impl.ValueListImpl;

public class ValueListJNI implements ValueList
{
    ValueListJNI()
    {
        __impl = initImpl();
    }

    ValueListJNI(int bufferSize)
    {
        __impl = initImpl(bufferSize);
    }

    ValueListJNI(long connectionImpl)
    {
        __impl = initImpl(connectionImpl);
    }

    ValueListJNI(long connectionImpl, int bufferSize)
    {
        __impl = initImpl(connectionImpl, bufferSize);
    }

    /**
     * Adopts an existing native handle without allocating a new list. The boolean only keeps this
     * overload apart from the one that takes a connection handle, and its value is ignored.
     * getNextList uses it to wrap the handle of a sub-list.
     */
    ValueListJNI(long impl, boolean dummy)
    {
        __impl = impl;
    }

    public void append(String value)
    {
        // A null String is stored as a null element and is never passed to native code as a null
        // reference.
        if (value == null)
        {
            appendNullImpl(__impl);
        } else
        {
            appendImpl(__impl, value);
        }
    }

    public void append(int value)
    {
        appendImpl(__impl, value);
    }

    public void append(long value)
    {
        appendImpl(__impl, value);
    }

    public void append(double value)
    {
        appendImpl(__impl, value);
    }

    public void append(Integer value)
    {
        // Each boxed overload does the same thing: null becomes a null element, and any other
        // value is unboxed and sent to the primitive native append.
        if (value == null)
        {
            appendNullImpl(__impl);
        } else
        {
            appendImpl(__impl, value.intValue());
        }
    }

    public void append(Long value)
    {
        if (value == null)
        {
            appendNullImpl(__impl);
        } else
        {
            appendImpl(__impl, value.longValue());
        }
    }

    public void append(Double value)
    {
        if (value == null)
        {
            appendNullImpl(__impl);
        } else
        {
            appendImpl(__impl, value.doubleValue());
        }
    }

    public void append(byte[] value)
    {
        if (value == null)
        {
            appendNullImpl(__impl);
        } else
        {
            appendImpl(__impl, value);
        }
    }

    public void append(ValueList value)
    {
        if (value == null)
        {
            appendNullImpl(__impl);
        } else
        {
            // A ValueListImpl is passed as the object itself. Any other ValueList is cast to
            // ValueListJNI so that its handle can be passed, and a third implementation fails that
            // cast with ClassCastException.
            if (value instanceof ValueListImpl)
            {
                appendListImpl(__impl, (ValueListImpl) value);
            } else
            {
                appendListImpl(__impl, ((ValueListJNI) value).impl());
            }
        }
    }

    public void append(Object... values)
    {
        // Each element is dispatched on its runtime type in the order of this chain. For example,
        // append("a", 1, 2L) adds a String, an int and a long. A Short or a Float throws, and any
        // elements before it stay appended. A null array throws NullPointerException.
        for (Object value : values)
        {
            if (value == null)
                appendNullImpl(__impl);
            else if (value instanceof String)
            {
                appendImpl(__impl, (String) value);
            } else if (value instanceof Integer)
            {
                appendImpl(__impl, ((Integer) value).intValue());
            } else if (value instanceof Long)
            {
                appendImpl(__impl, ((Long) value).longValue());
            } else if (value instanceof Double)
            {
                appendImpl(__impl, ((Double) value).doubleValue());
            } else if (value.getClass().getName().equals("[B"))
            {
                appendImpl(__impl, (byte[]) value);
            } else if (value instanceof ValueListImpl)
            {
                appendListImpl(__impl, (ValueListImpl) value);
            } else if (value instanceof ValueListJNI)
            {
                appendListImpl(__impl, ((ValueListJNI) value).impl());
            } else
            {
                throw new GlobalsException("Type " + value.getClass().getName() + " cannot be appended to ValueList");
            }
        }
    }

    public String getNextString()
    {
        return getNextStringImpl(__impl);
    }

    public int getNextInt()
    {
        return getNextIntImpl(__impl);
    }

    public long getNextLong()
    {
        return getNextLongImpl(__impl);
    }

    public double getNextDouble()
    {
        return getNextDoubleImpl(__impl);
    }

    public byte[] getNextBytes()
    {
        return getNextBytesImpl(__impl);
    }

    public ValueList getNextList()
    {
        long listImpl = getNextListImpl(__impl);
        // Native code returns a zero handle when there is no list to read. That case gives null,
        // so no wrapper is ever built around handle 0.
        if (listImpl == 0)
            return null;
        else
            return new ValueListJNI(listImpl, true);
    }

    /**
     * Fills the caller's list instead of allocating a new one. It returns that same object when
     * native code reports success, and null otherwise.
     */
    public ValueList getNextList(ValueList result)
    {
        ValueList retval = null;
        if (result == null)
            throw new GlobalsException("getNextList: Cannot reuse null ValueList");
        if (result instanceof ValueListImpl)
        {
            if (getNextListImpl(__impl, (ValueListImpl) result))
            {
                retval = result;
            }
        } else
        {
            if (getNextListImpl(__impl, ((ValueListJNI) result).impl()))
            {
                retval = result;
            }
        }
        return retval;
    }

    public Object getNextObject()
    {
        // Same as getNextObject(false).
        return getNextObjectImpl(__impl, false);
    }

    public Object getNextObject(boolean returnBytes)
    {
        return getNextObjectImpl(__impl, returnBytes);
    }

    public Object[] getAll()
    {
        return getAllImpl(__impl, false);
    }

    public Object[] getAll(boolean returnBytes)
    {
        return getAllImpl(__impl, returnBytes);
    }

    public void skipNext(int howMany)
    {
        skipNextImpl(__impl, howMany);
    }

    public void resetToFirst()
    {
        resetToFirstImpl(__impl);
    }

    public int length()
    {
        return lengthImpl(__impl);
    }

    public void clear()
    {
        clearImpl(__impl);
    }

    public void close()
    {
        closeImpl(__impl);
        // The handle is zeroed after freeing, so later calls pass 0 and not the old handle.
        __impl = 0;
    }

    /**
     * Other instances use this handle when they append this list, or reuse it in getNextList.
     */
    public long impl()
    {
        return __impl;
    }

    native long initImpl();

    native long initImpl(int bufferSize);

    native long initImpl(long connectionImpl);

    native long initImpl(long connectionImpl, int bufferSize);

    native void appendImpl(long impl, String value);

    native void appendImpl(long impl, int value);

    native void appendImpl(long impl, long value);

    native void appendImpl(long impl, double value);

    native void appendImpl(long impl, byte[] value);

    native void appendListImpl(long impl, long value);

    native void appendListImpl(long impl, ValueListImpl value);

    native void appendNullImpl(long impl);

    native String getNextStringImpl(long impl);

    native int getNextIntImpl(long impl);

    native long getNextLongImpl(long impl);

    native double getNextDoubleImpl(long impl);

    native byte[] getNextBytesImpl(long impl);

    native long getNextListImpl(long impl);

    native boolean getNextListImpl(long impl, long result);

    native boolean getNextListImpl(long impl, ValueListImpl result);

    native Object getNextObjectImpl(long impl, boolean returnBytes);

    native Object[] getAllImpl(long impl, boolean returnBytes);

    native void skipNextImpl(long impl, int howMany);

    native void resetToFirstImpl(long impl);

    native int lengthImpl(long impl);

    native void clearImpl(long impl);

    native void closeImpl(long impl);

    /**
     * Native list handle. It is 0 after close.
     */
    private long __impl;
}
