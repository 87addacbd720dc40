package com.selberix.globals.internal;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;
import com.selberix.globals.impl.ValueListImpl;

/**
 * Provides access to globals nodes specified by non-thread-specific connections.
 * @see com.selberix.globals.NodeReference
 */
public class NodeReferenceJNI implements NodeReference {

    /**
     * Create a NodeReference associated with specified GlobalsConnectionJNI
     *
     * @param connectionImpl internal identifier of GlobalsConnectionJNI to be used
     */
    public NodeReferenceJNI(long connectionImpl) {
        // The native init runs first. No Java code here assigns __impl except close, so __impl is
        // expected to be filled by this call. The lock timeout starts at 10 until option 107
        // changes it.
        initImpl(connectionImpl);
        __connectionImpl = connectionImpl;
        __subscriptCount = 0;
        __lockTimeout = 10;
    }

    public NodeReferenceJNI(long connectionImpl, String name){
        initImpl(connectionImpl, name);
        __connectionImpl = connectionImpl;
        __subscriptCount = 0;
        __lockTimeout = 10;
    }

    /**
     * No connection handle is stored, so __connectionImpl stays 0 for references built by this
     * constructor and the next one.
     */
    public NodeReferenceJNI() {
        initImpl();
        __subscriptCount = 0;
        __lockTimeout = 10;
    }

    public NodeReferenceJNI(String name){
        initImpl(name);
        __subscriptCount = 0;
        __lockTimeout = 10;
    }

    public void setName(String name){
        // A null name is rejected here with code 403 before it reaches native code.
        if(name == null) throw new GlobalsException("Name passed to NodeReference.setName is null", 403);
        setNameImpl(__impl, name);
    }
    public String getName(){
        return getNameImpl(__impl);
    }
    /**
     * Returns value of the current node as a <code>Object</code>.
     * The NodeReference should not have temporary subscripts prior to this
     * call.
     */
    public Object getObject() {
        return getObjectImpl(__impl);
    }

    /**
     * Returns value of the current node as a <code>Object</code>.
     * If any subscripts are specified, they are treated as temporary and
     * do not modify original subscripting tree.
     *
     * @param subscripts subscript values
     */
    public Object getObject(Object... subscripts) {
        Object retval;

        // Pattern used by every varargs method: subscripts are appended natively without touching
        // __subscriptCount, and the finally block trims the native node back to that count. The
        // trim also removes any subscripts appended before appendTemporarySubscripts threw.
        // Example: with 2 permanent subscripts, getObject("a", 5) reads a 4-level node and leaves
        // the reference at 2.
        try {
            appendTemporarySubscripts(subscripts);
            retval = getObjectImpl(__impl);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * Returns value of the current node as an <code>int</code>.
     * The NodeReference should not have temporary subscripts prior to this
     * call.
     */
    public int getInt() {
        return getIntImpl(__impl);
    }

    /**
     * Returns value of the current node as an <code>int</code>.
     * If any subscripts are specified, they are treated as temporary and
     * do not modify original subscripting tree.
     *
     * @param subscripts subscript values
     */
    public int getInt(Object... subscripts) {
        int retval;

        try {
            appendTemporarySubscripts(subscripts);
            retval = getIntImpl(__impl);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * Returns value of the current node as a <code>long</code>.
     * The NodeReference should not have temporary subscripts prior to this
     * call.
     */
    public long getLong() {
        return getLongImpl(__impl);
    }

    /**
     * Returns value of the current node as a <code>long</code>.
     * If any subscripts are specified, they are treated as temporary and
     * do not modify original subscripting tree.
     *
     * @param subscripts subscript values
     */
    public long getLong(Object... subscripts) {
        long retval;

        try {
            appendTemporarySubscripts(subscripts);
            retval = getLongImpl(__impl);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * Returns value of the current node as a <code>double</code>.
     * The NodeReference should not have temporary subscripts prior to this
     * call.
     */
    public double getDouble() {
        return getDoubleImpl(__impl);
    }

    /**
     * Returns value of the current node as a <code>double</code>.
     * If any subscripts are specified, they are treated as temporary and
     * do not modify original subscripting tree.
     *
     * @param subscripts subscript values
     */
    public double getDouble(Object... subscripts) {
        double retval;

        try {
            appendTemporarySubscripts(subscripts);
            retval = getDoubleImpl(__impl);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * Returns value of the current node as a <code>String</code>.
     * The NodeReference should not have temporary subscripts prior to this
     * call.
     */
    public String getString() {
        return getStringImpl(__impl);
    }

    /**
     * Returns value of the current node as a <code>String</code>.
     * If any subscripts are specified, they are treated as temporary and
     * do not modify original subscripting tree.
     *
     * @param subscripts subscript values
     */
    public String getString(Object... subscripts) {
        String retval;

        try {
            appendTemporarySubscripts(subscripts);
            retval = getStringImpl(__impl);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * Returns value of the current node as a byte array.
     * The NodeReference should not have temporary subscripts prior to this
     * call.
     */
    public byte[] getBytes() {
        return getBytesImpl(__impl);
    }

    /**
     * Returns value of the current node as a byte array.
     * If any subscripts are specified, they are treated as temporary and
     * do not modify original subscripting tree.
     *
     * @param subscripts subscript values
     */
    public byte[] getBytes(Object... subscripts) {
        byte[] retval;

        try {
            appendTemporarySubscripts(subscripts);
            retval = getBytesImpl(__impl);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * Returns value of the current node as a ValueListJNI.
     * The NodeReference should not have temporary subscripts prior to this
     * call.
     */
    public ValueList getList() {
        long listImpl = getListImpl(__impl);
        // A zero native handle means there is no list value; it maps to null rather than to an
        // empty wrapper.
        if (listImpl == 0)
            return null;
        else
            return new ValueListJNI(listImpl, true);
    }

    /**
     * Returns value of the current node as a ValueListJNI.
     * If any subscripts are specified, they are treated as temporary and
     * do not modify original subscripting tree.
     *
     * @param subscripts subscript values
     */
    public ValueList getList(Object... subscripts) {
        ValueList retval;

        try {
            appendTemporarySubscripts(subscripts);
            long listImpl = getListImpl(__impl);
            retval = (listImpl == 0) ? null : new ValueListJNI(listImpl, true);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * Gets value of the current node as ValueList. Returns reuseVal filled
     * with the value, or null if no list could be read.
     *
     * @param reuseVal ValueList to store result
     */
    public ValueList getList(ValueList reuseVal) {
        if (reuseVal == null)
            throw new GlobalsException("getList: Cannot reuse null ValueList");

        ValueList retval = null;

        // reuseVal must be a ValueListImpl or a ValueListJNI; any other implementation fails the
        // cast. A false native result leaves retval null, and reuseVal is not returned.
        if (reuseVal instanceof ValueListImpl) {
            if (getListImpl(__impl, (ValueListImpl)reuseVal)) {
                retval = reuseVal;
            }
        } else {
            if (getListImpl(__impl, ((ValueListJNI)reuseVal).impl())) {
                retval = reuseVal;
            }
        }

        return retval;
    }

    /**
     * Gets value of the specified node as ValueList. Returns reuseVal filled
     * with the value, or null if no list could be read.
     *
     * @param reuseVal ValueList to store result
     */
    public ValueList getList(ValueList reuseVal, Object... subscripts) {
        if (reuseVal == null)
            throw new GlobalsException("getNextList: Cannot reuse null ValueList");

        ValueList retval = null;

        try {
            appendTemporarySubscripts(subscripts);

            // Same dispatch as getList(ValueList), applied to the node with the temporary
            // subscripts added.
            if (reuseVal instanceof ValueListImpl) {
                if (getListImpl(__impl, (ValueListImpl)reuseVal)) {
                    retval = reuseVal;
                }
            } else {
                if (getListImpl(__impl, ((ValueListJNI)reuseVal).impl())) {
                    retval = reuseVal;
                }
            }
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }

        return retval;
    }

    /**
     * Sets the value of current node to an <code>int</code>.
     */
    public void set(int i) {
        setIntImpl(__impl, i);
    }

    /**
     * Sets the value of a node specified by the subscripts to an <code>int</code>.
     *
     * @param i value to be set
     * @param subscripts subscript values
     */
    public void set(int i, Object... subscripts) {
        try {
            appendTemporarySubscripts(subscripts);
            setIntImpl(__impl, i);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
    }

    /**
     * Sets the value of current node to a <code>long</code>.
     */
    public void set(long l) {
        setLongImpl(__impl, l);
    }

    /**
     * Sets the value of a node specified by the subscripts to a <code>long</code>.
     *
     * @param l value to be set
     * @param subscripts subscript values
     */
    public void set(long l, Object... subscripts) {
        try {
            appendTemporarySubscripts(subscripts);
            setLongImpl(__impl, l);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
    }

    /**
     * Sets the value of current node to an <code>double</code>.
     */
    public void set(double d) {
        setDoubleImpl(__impl, d);
    }

    /**
     * Sets the value of a node specified by the subscripts to a <code>double</code>.
     *
     * @param d value to be set
     * @param subscripts subscript values
     */
    public void set(double d, Object... subscripts) {
        try {
            appendTemporarySubscripts(subscripts);
            setDoubleImpl(__impl, d);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
    }

    /**
     * Sets the value of current node to a <code>String</code>.
     */
    public void set(String s) {
        setStringImpl(__impl, s);
    }

    /**
     * Sets the value of a node specified by the subscripts to a <code>String</code>.
     *
     * @param s value to be set
     * @param subscripts subscript values
     */
    public void set(String s, Object... subscripts) {
        try {
            appendTemporarySubscripts(subscripts);
            setStringImpl(__impl, s);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
    }

    /**
     * Sets the value of current node to a byte array.
     */
    public void set(byte[] b) {
        setBytesImpl(__impl, b);
    }

    /**
     * Sets the value of a node specified by the subscripts to a byte array.
     *
     * @param b value to be set
     * @param subscripts subscript values
     */
    public void set(byte[] b, Object... subscripts) {
        try {
            appendTemporarySubscripts(subscripts);
            setBytesImpl(__impl, b);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
    }

    /**
     * Sets the value of current node to a SQL list.
     */
    public void set(ValueList l) {
        // A null list deletes only this node's value through killNodeImpl, not its subnodes. A
        // non-null list must be a ValueListImpl or a ValueListJNI.
        if (l == null) {
            killNodeImpl(__impl);
        } else if (l instanceof ValueListImpl) {
            setListImpl(__impl, (ValueListImpl)l);
        } else {
            setListImpl(__impl, ((ValueListJNI)l).impl());
        }
    }

    /**
     * Sets the value of a node specified by the subscripts to a SQL list.
     *
     * @param l value to be set
     * @param subscripts subscript values
     */
    public void set(ValueList l, Object... subscripts) {
        try {
            appendTemporarySubscripts(subscripts);

            if (l == null) {
                killNodeImpl(__impl);
            } else if (l instanceof ValueListImpl) {
                setListImpl(__impl, (ValueListImpl)l);
            } else {
                setListImpl(__impl, ((ValueListJNI)l).impl());
            }
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
    }

    /**
     * kill - kill procedure - same as in M.
     */
    public void kill() {
        killImpl(__impl);
    }

    /**
     * Kills the global specified by the subscripts.
     *
     * @param subscripts subscript values
     */
    public void kill(Object... subscripts) {
        try {
            appendTemporarySubscripts(subscripts);
            killImpl(__impl);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
    }

    /**
     * kill_n_v - kill the current node's value.
     */
    public void killNode() {
        // This is the same native call that set(ValueList) makes for a null list.
        killNodeImpl(__impl);
    }

    /**
     * Kills a child global specified by the subscripts.
     *
     * @param subscripts subscript values
     */
    public void killNode(Object... subscripts) {
        try {
            appendTemporarySubscripts(subscripts);
            killNodeImpl(__impl);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
    }

    /**
     * increment
     * -- increment the current node's value by number.
     */
    public long increment(int number) {
        return incrementImpl(__impl, number);
    }

    /**
     * Increment specified node's value.
     *
     * @param number amount to increment
     * @param subscripts subscript values
     */
    public long increment(int number, Object... subscripts) {
        long retval;
        try {
            appendTemporarySubscripts(subscripts);
            retval = incrementImpl(__impl, number);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * exists -- return true if the current node exists (== data(0,0) == (1,0)
     */
    public boolean exists() {
        // Codes 1 and 11 both mean the node holds a value. Code 10 means subnodes only and does
        // not count as existing.
        int rc = dataImpl(__impl);
        return (rc == 1 || rc == 11);
    }

    /**
     * Returns true if specified node exists.
     *
     * @param subscripts subscript values
     */
    public boolean exists(Object... subscripts) {
        boolean retval;
        try {
            appendTemporarySubscripts(subscripts);
            int rc = dataImpl(__impl);
            retval = (rc == 1 || rc == 11);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * hasSubnodes -- return true if current node has subnodes (== (11,0) || 10
     */
    public boolean hasSubnodes() {
        int rc = dataImpl(__impl);
        // Any code of 10 or more, that is 10 or 11, counts as having subnodes whether or not the
        // node holds a value.
        return (rc >= 10);
    }

    /**
     * Returns true if specified node has subnodes.
     *
     * @param subscripts subscript values
     */
    public boolean hasSubnodes(Object... subscripts) {
        boolean retval;
        try {
            appendTemporarySubscripts(subscripts);
            int rc = dataImpl(__impl);
            retval = (rc >= 10);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * appendSubscript(int subscript)
     * -- add an int subscript level under the current node.
     *
     * @param subscript subscript value
     */
    public void appendSubscript(int subscript) {
        // The count is bumped only after the native append returns, so a failed append leaves it
        // unchanged.
        appendSubscriptImpl(__impl, subscript);
        ++__subscriptCount;
    }

    /**
     * appendSubscript(long subscript)
     * -- add an long subscript level under the current node.
     *
     * @param subscript subscript value
     */
    public void appendSubscript(long subscript) {
        appendSubscriptImpl(__impl, subscript);
        ++__subscriptCount;
    }


    /**
     * appendSubscript(double subscript)
     * -- add an double subscript level under the current node.
     *
     * @param subscript subscript value
     */
    public void appendSubscript(double subscript) {
        appendSubscriptImpl(__impl, subscript);
        ++__subscriptCount;
    }

    /**
     * appendSubscript(String subscript)
     * -- add an String subscript level under the current node.
     *
     * @param subscript subscript value
     */
    public void appendSubscript(String subscript) {
        appendSubscriptImpl(__impl, subscript);
        ++__subscriptCount;
    }

    protected void appendTemporarySubscripts(Object... subscripts) {
        // Only String, Integer, Long and Double are accepted. Types such as Short, Float or
        // BigDecimal throw, and so does null. An empty array appends nothing. __subscriptCount is
        // deliberately left alone so the caller's finally block can trim back to it.
        for ( Object obj: subscripts ) {
            if (obj == null)
                throw new GlobalsException("Subscript cannot be null");

            if (obj instanceof String) {
                appendSubscriptImpl(__impl, (String)obj);
            } else if (obj instanceof Integer) {
                appendSubscriptImpl(__impl, ((Integer)obj).intValue());
            } else if (obj instanceof Long) {
                appendSubscriptImpl(__impl, ((Long)obj).longValue());
            } else if (obj instanceof Double) {
                appendSubscriptImpl(__impl, ((Double)obj).doubleValue());
            } else {
                throw new GlobalsException("Type " + obj.getClass().getName() + " cannot be passed as a subscript");
            }
        }
    }

    /**
     * Sets subscript #subscrNum to an <code>int</code> value.
     *
     * @param subscrNum subscript number to set
     * @param value value of new subscript
     */
    public void setSubscript(int subscrNum, int value) {
        // The index may be an existing level or exactly one past the last, which extends the path.
        // Example: with 2 subscripts, number 3 adds a level and makes the count 3, while number 4
        // throws.
        if (subscrNum <= __subscriptCount+1) {
            setSubscriptImpl(__impl, subscrNum, value);
            if (subscrNum == __subscriptCount+1) ++__subscriptCount;
        }
        else {
            throw new GlobalsException("Subscript number out of range");
        }
    }

    /**
     * Sets subscript #subscrNum to a <code>long</code> value.
     *
     * @param subscrNum subscript number to set
     * @param value value of new subscript
     */
    public void setSubscript(int subscrNum, long value) {
        if (subscrNum <= __subscriptCount+1) {
            setSubscriptImpl(__impl, subscrNum, value);
            if (subscrNum == __subscriptCount+1) ++__subscriptCount;
        }
        else {
            throw new GlobalsException("Subscript number out of range");
        }
    }

    /**
     * Sets subscript #subscrNum to a <code>double</code> value.
     *
     * @param subscrNum subscript number to set
     * @param value value of new subscript
     */
    public void setSubscript(int subscrNum, double value) {
        if (subscrNum <= __subscriptCount+1) {
            setSubscriptImpl(__impl, subscrNum, value);
            if (subscrNum == __subscriptCount+1) ++__subscriptCount;
        }
        else {
            throw new GlobalsException("Subscript number out of range");
        }
    }

    /**
     * Sets subscript #subscrNum to a <code>String</code> value.
     *
     * @param subscrNum subscript number to set
     * @param value value of new subscript
     */
    public void setSubscript(int subscrNum, String value) {
        if (subscrNum <= __subscriptCount+1) {
            setSubscriptImpl(__impl, subscrNum, value);
            if (subscrNum == __subscriptCount+1) ++__subscriptCount;
        }
        else {
            throw new GlobalsException("Subscript number out of range");
        }
    }

    /**
     * Returns an <code>int</code> value of subscript #subscrNum.
     *
     * @param subscrNum subscript number to retrieve.
     */
    public int getIntSubscript(int subscrNum) {
        // Numbers above the permanent count throw before reaching native code.
        if (subscrNum > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
        }
        else return getIntSubscriptImpl(__impl, subscrNum);
    }

    /**
     * Returns a <code>long</code> value of subscript #subscrNum.
     *
     * @param subscrNum subscript number to retrieve.
     */
    public long getLongSubscript(int subscrNum) {
        if (subscrNum > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
        }
        else return getLongSubscriptImpl(__impl, subscrNum);
    }

    /**
     * Returns a <code>double</code> value of subscript #subscrNum.
     *
     * @param subscrNum subscript number to retrieve.
     */
    public double getDoubleSubscript(int subscrNum) {
        if (subscrNum > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
        }
        else return getDoubleSubscriptImpl(__impl, subscrNum);
    }

    /**
     * Returns a <code>String</code> value of subscript #subscrNum.
     *
     * @param subscrNum subscript number to retrieve.
     */
    public String getStringSubscript(int subscrNum) {
        if (subscrNum > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
        }
        else return getStringSubscriptImpl(__impl, subscrNum);
    }

    /**
     * Returns a <code>Object</code> value of subscript #subscrNum.
     *
     * @param subscrNum subscript number to retrieve.
     */
    public Object getObjectSubscript(int subscrNum) {
        if (subscrNum > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
        }
        else return getObjectSubscriptImpl(__impl, subscrNum);
    }

    /**
     * Returns current subscript count.
     *
     * @return current subscript count
     */
    public int getSubscriptCount() {
        return ( __subscriptCount );
    }

    /**
     * Set subscript count argument
     *
     * @param num subscript number to set
     */
    public void setSubscriptCount(int num) {
        // Only truncation is supported. A smaller count drops trailing subscripts both natively
        // and here, an equal count does nothing, and a larger or negative one throws. Example:
        // with count 3, setSubscriptCount(1) keeps only the first subscript.
        if ((num <0) || (num > __subscriptCount))
            throw new GlobalsException("Subscript number out of range");
        else if (num < __subscriptCount) {
            setSubscriptCountImpl(__impl, num);
            __subscriptCount = num;
        }
    }

    /**
     * Returns next subscript of the node specified so it can be used in
     * dynamic traversal algorithms.  Calling <code>getObject</code>
     * on the node with the final subscript will return corresponding value.
     * The NodeReference should not have temporary subscripts prior to this
     * call.
     */
    public String nextSubscript() {
        String retval = nextSubscriptImpl(__impl);
        return retval;
    }

    /**
     * Returns next subscript of the node specified so it can be used in
     * dynamic traversal algorithms.  Calling <code>getObject</code>
     * on the node with the final subscript will return corresponding value.
     * The subscripts are treated as temporary and
     * do not modify original subscripting tree.
     *
     * @param subscripts subscript values
     */
    public String nextSubscript(Object... subscripts) {
        String retval;

        try {
            appendTemporarySubscripts(subscripts);
            retval = nextSubscriptImpl(__impl);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * Returns previous subscript of the node specified so it can be used in
     * dynamic traversal algorithms.  Calling <code>getObject</code>
     * on the node with the final subscript will return corresponding value.
     */
    public String previousSubscript() {
        String retval = previousSubscriptImpl(__impl);
        return retval;
    }

    /**
     * Returns previous subscript of the node specified so it can be used in
     * dynamic traversal algorithms.  Calling <code>getObject</code>
     * on the node with the final subscript will return corresponding value.
     * The subscripts are treated as temporary and
     * do not modify original subscripting tree.
     *
     * @param subscripts subscript values
     */
    public String previousSubscript(Object... subscripts) {
        String retval;

        try {
            appendTemporarySubscripts(subscripts);
            retval = previousSubscriptImpl(__impl);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
        return retval;
    }

    /**
     * Acquires server lock with specified type and mode on the current node
     */
    public void acquireLock(int lockType, int lockMode) {
        // Options are bit flags OR-ed together. Lock type 101 adds shared and 102 adds nothing;
        // lock mode 103 adds incremental and 104 adds nothing. Any other code throws before native
        // code is called. Example: (101, 103) gives 0x2 | 0x1 = 0x3.
        int options = 0;
        if (lockType == 101) {
            options |= CACHE_LOCK_SHARED;
        }
        else if (lockType != 102)
            throw new GlobalsException("Invalid lock type option: " + lockType);
        if (lockMode == 103) {
            options |= CACHE_LOCK_INCREMENTAL;
        } else if (lockMode != 104)
            throw new GlobalsException("Invalid lock mode option: " + lockMode);
        // The timeout is whatever option 107 last set, and 10 by default.
        acquireLockImpl(__impl, options, __lockTimeout);
    }

    /**
     * Acquires server lock with specified type and mode on the specified node
     */
    public void acquireLock(int lockType, int lockMode, Object... subscripts) {
        try {
            appendTemporarySubscripts(subscripts);
            // Validation runs after the temporary subscripts are appended, so an invalid code
            // still passes through the finally trim.
            int options = 0;
            if (lockType == 101) {
                options |= CACHE_LOCK_SHARED;
            } else {
                if (lockType != 102)
                    throw new GlobalsException("Invalid lock type option: " + lockType);
            }
            if (lockMode == 103) {
                options |= CACHE_LOCK_INCREMENTAL;
            } else if (lockMode != 104)
                throw new GlobalsException("Invalid lock mode option: " + lockMode);
            acquireLockImpl(__impl, options, __lockTimeout);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
    }

    /**
     * Set options
     */
    public void setOption(int option, int value) {
        // Only option 107, the lock timeout, is recognized, and it applies to later acquireLock
        // calls. Any other option throws.
        switch (option) {
            case 107:
                __lockTimeout = value;
                break;
            default:
                throw new GlobalsException("Invalid option: " + option);
        }
    }

    /**
     * Get options
     */
    public int getOption(int option) {
        switch (option) {
            case 107:
                return __lockTimeout;
            default:
                throw new GlobalsException("Invalid option: " + option);
        }
    }

    /**
     * Releases lock with specified type on the current node
     */
    public void releaseLock(int lockType, int releaseMode) {
        // Release options follow the same scheme: type 101 adds shared and 102 adds nothing; mode
        // 105 adds immediate release and 106 adds nothing. Example: (101, 105) gives 0x2 | 0x4 =
        // 0x6.
        int options = 0;
        if (lockType == 101) {
            options |= CACHE_LOCK_SHARED;
        } else {
            if (lockType != 102)
                throw new GlobalsException("Invalid lock type option: " + lockType);
        }
        if (releaseMode == 105) {
            options |= CACHE_LOCK_IMMEDIATE_RELEASE;
        } else if (releaseMode != 106)
            throw new GlobalsException("Invalid release mode option: " + releaseMode);
        releaseLockImpl(__impl, options);
    }

    /**
     * Releases lock with specified type on the specified node
     */
    public void releaseLock(int lockType, int releaseMode, Object... subscripts) {
        try {
            appendTemporarySubscripts(subscripts);
            int options = 0;
            if (lockType == 101) {
                options |= CACHE_LOCK_SHARED;
            } else {
                if (lockType != 102)
                    throw new GlobalsException("Invalid lock type option: " + lockType);
            }
            if (releaseMode == 105) {
                options |= CACHE_LOCK_IMMEDIATE_RELEASE;
            } else if (releaseMode != 106)
                throw new GlobalsException("Invalid release mode option: " + releaseMode);
            releaseLockImpl(__impl, options);
        } finally {
            setSubscriptCountImpl(__impl, __subscriptCount);
        }
    }

    public void close() {
        // __impl is zeroed after the native close, so later calls, including a second close, pass
        // 0 to native code rather than the old handle.
        closeImpl(__impl);
        __impl = 0;
    }

    native void initImpl();
    native void initImpl(String name);
    native void initImpl(long connectionImpl);
    native void initImpl(long connectionImpl, String name);
    native void setNameImpl(long impl, String name);
    native String getNameImpl(long impl);
    native void closeImpl(long impl);

    native String getStringImpl(long impl);
    native long getListImpl(long impl);
    native boolean getListImpl(long impl, long reuseImpl);
    native boolean getListImpl(long impl, ValueListImpl reuseVal);
    native Object getObjectImpl(long impl);
    native int getIntImpl(long impl);
    native long getLongImpl(long impl);
    native double getDoubleImpl(long impl);
    protected native byte[] getBytesImpl(long impl);

    native void setStringImpl(long impl, String value);
    native void setListImpl(long impl, long listImpl);
    native void setListImpl(long impl, ValueListImpl list);
    native void setIntImpl(long impl, int value);
    native void setLongImpl(long impl, long value);
    native void setDoubleImpl(long impl, double value);
    native void setBytesImpl(long impl, byte[] bytes);

    native void appendSubscriptImpl(long impl, int subscript);
    native void appendSubscriptImpl(long impl, long subscript);
    native void appendSubscriptImpl(long impl, double subscript);
    native void appendSubscriptImpl(long impl, String subscript);
    native void setSubscriptImpl(long impl, int subscrNum, int value);
    native void setSubscriptImpl(long impl, int subscrNum, long value);
    native void setSubscriptImpl(long impl, int subscrNum, double value);
    native void setSubscriptImpl(long impl, int subscrNum, String value);
    protected native void setSubscriptCountImpl(long impl, int num);
    native int getIntSubscriptImpl(long impl, int subscrNum);
    native long getLongSubscriptImpl(long impl, int subscrNum);
    native double getDoubleSubscriptImpl(long impl, int subscrNum);
    native String getStringSubscriptImpl(long impl, int subscrNum);
    native Object getObjectSubscriptImpl(long impl, int subscrNum);

    native void killImpl(long impl);
    native void killNodeImpl(long impl);
    native long incrementImpl(long impl, int number);

    native String nextSubscriptImpl(long impl);
    native String previousSubscriptImpl(long impl);

    native int dataImpl(long impl);

    native void acquireLockImpl(long impl, int options, int timeout);
    native void releaseLockImpl(long impl, int options);

    static native void initWrapperClasses();

    /**
     * These are distinct bits, so they can be combined in one options word.
     */
    private static final int CACHE_LOCK_INCREMENTAL = 0x1;
    private static final int CACHE_LOCK_SHARED = 0x2;
    private static final int CACHE_LOCK_IMMEDIATE_RELEASE = 0x4;

    /**
     * Lock timeout passed to acquireLockImpl, set and read through option 107.
     */
    protected int __lockTimeout;
    protected long __impl; // CACHENode pointer
    protected long __connectionImpl; // Connection pointer
    /**
     * Counts permanent subscripts only; temporary ones are never added. Every permanent native
     * change must move this in step, and the finally blocks restore the native node to this value.
     */
    protected int __subscriptCount;
}
