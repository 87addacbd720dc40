/*
 * Presents a NodeReference that forwards each read, write, kill, increment, subscript, traversal,
 * lock and option call unchanged to a node reference. That delegate is created by the connection
 * ConnectionContext.getConnection() returns at construction. The wrapper holds no state beyond it,
 * so the global name, the subscripts built by appendSubscript and setSubscript, and any locks all
 * live in the delegate and are shared by every method here. Overloads taking Object... subs pass
 * the caller's array straight through, so subscripts arrive in the same order and count.
 */
package com.selberix.globals.impl;

import com.selberix.globals.ConnectionContext;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

public class NodeReferenceImpl implements NodeReference {
	
	/**
	 * Assigned only in the two constructors; the connection used to create it is looked up once
	 * then and never again.
	 */
	private NodeReference __impl;
	
	public NodeReferenceImpl() {
        __impl = ConnectionContext.getConnection().createNodeReference();
	}
	
	public NodeReferenceImpl(String globalName) {
        __impl = ConnectionContext.getConnection().createNodeReference(globalName);
	}
	
	@Override
	public void setName(String globalName) {
		__impl.setName(globalName);
	}
	
	@Override
	public String getName() {
		return __impl.getName();
	}
	
	@Override
	public Object getObject(){
			return	__impl.getObject();

	}
	
	@Override
	public Object getObject(Object ...subs){
		// subs is an Object[], so Java passes the array itself to the delegate's varargs
		// parameter; getObject("a", 2) reaches it as the two subscripts "a" and 2, not as one
		// nested array.
		return (__impl.getObject(subs));
	}
	
    @Override
    public int getInt(){
    		return __impl.getInt();

    }
    
    @Override
    public int getInt(Object ...subs){
        return __impl.getInt(subs);
    }
    
    @Override
    public long getLong(){
    		return __impl.getLong();
    }
    
    @Override
    public long getLong(Object ...subs){
    	return __impl.getLong(subs);
    }
    
    @Override
    public double getDouble(){
    		return __impl.getDouble();
    }
    
    @Override
    public double getDouble(Object ...subs){
    	return (__impl.getDouble(subs));
    }
    
    @Override
    public String getString(){
    		return __impl.getString();

    }
    
    @Override
    public String getString(Object ...subs){
    	return (__impl.getString(subs));
    }
    
	@Override
	public byte[] getBytes() {
		return __impl.getBytes();
	}

	@Override
	public byte[] getBytes(Object ...subscripts){
		return __impl.getBytes(subscripts);
	}

    @Override
    public ValueList getList(){
        return __impl.getList();
    }
    
    @Override
    public ValueList getList(Object ...subs){
    	return (__impl.getList(subs));
    }
    
    /**
     * Java prefers this overload over getList(Object...) whenever a caller passes exactly one
     * ValueList, because non-varargs matches are tried first; a ValueList meant as a lone
     * subscript therefore lands here as the list to reuse.
     */
    @Override
    public ValueList getList(ValueList reuseList) {
    		return __impl.getList(reuseList);
    }
    
    /**
     * reuseList is forwarded as given; if it is a ValueListImpl, the delegate receives that
     * wrapper, not the list held inside it.
     */
    @Override
    public ValueList getList(ValueList reuseList, Object ...subs) {
    	return (__impl.getList(reuseList, subs));
    }
    
	@Override
	public void set(int nValue) {
		__impl.set(nValue);
	}

    @Override
    public void set(int nValue, Object ...subs) {
    		__impl.set(nValue, subs);
    }

    @Override
    public void set(long nValue) {
    		__impl.set(nValue);
    }

    @Override
    public void set(long nValue, Object ...subs) {
    		__impl.set(nValue, subs);
    }

    @Override
    public void set(double dblValue) {
    		__impl.set(dblValue);
    }

    @Override
    public void set(double dblValue, Object ...subs) {
    		__impl.set(dblValue, subs);
    }

    @Override
    public void set(String sValue) {
		__impl.set(sValue);
    }

    @Override
    public void set(String sValue, Object ...subs) {
    		__impl.set(sValue, subs);
    }

	@Override
	public void set(byte[] aBytes) {
		__impl.set(aBytes);
	}

	@Override
	public void set(byte[] aBytes, Object ...subscripts) {
		__impl.set(aBytes, subscripts);
	}

    /**
     * list reaches the delegate exactly as passed, so a ValueListImpl arrives as the wrapper
     * rather than its inner list.
     */
    @Override
    public void set(ValueList list) {
    		__impl.set(list);
    }

    @Override
    public void set(ValueList list, Object ...subs){
    		__impl.set(list, subs);
    }

	@Override
	public void kill() {
		__impl.kill();
	}

	@Override
	public void kill(Object ...subs) {
		__impl.kill(subs);
	}

	@Override
	public void killNode() {
		__impl.killNode();
	}

	@Override
	public void killNode(Object ...subs) {
		__impl.killNode(subs);
	}

	@Override
	public long increment(int incVal) {
		return __impl.increment(incVal);
	}

	@Override
	public long increment(int incVal, Object ...subs) {
		return __impl.increment(incVal, subs);
	}

	@Override
	public boolean exists() {
		return __impl.exists();
	}

	@Override
	public boolean exists(Object ...subs) {
		return __impl.exists(subs);
	}

	@Override
	public boolean hasSubnodes() {
		return __impl.hasSubnodes();
	}

	@Override
	public boolean hasSubnodes(Object ...subs) {
		return __impl.hasSubnodes(subs);
	}

	/**
	 * The four appendSubscript overloads are picked at compile time from the argument's static
	 * type: appendSubscript(5) uses the int form and appendSubscript(5L) the long form, and the
	 * delegate decides how each type is stored.
	 */
	@Override
	public void appendSubscript(int sub) {
		__impl.appendSubscript(sub);
	}
	
	@Override
	public void appendSubscript(long sub) {
		__impl.appendSubscript(sub);
	}
	@Override
	public void appendSubscript(double sub) {
		__impl.appendSubscript(sub);
	}
	@Override
	public void appendSubscript(String sub) {
		__impl.appendSubscript(sub);
	}

	/**
	 * nPos is forwarded without any range check here, so the handling of positions outside the
	 * current subscripts is left to the delegate.
	 */
	@Override
	public void setSubscript(int nPos, int value) {
		__impl.setSubscript(nPos, value);
	}
	
	@Override
	public void setSubscript(int nPos, long value) {
		__impl.setSubscript(nPos, value);
	}
	@Override
	public void setSubscript(int nPos, double value) {
		__impl.setSubscript(nPos, value);
	}
	@Override
	public void setSubscript(int nPos, String sValue) {
		__impl.setSubscript(nPos, sValue);
	}

	@Override
	public Object getObjectSubscript(int nPos) {
		return __impl.getObjectSubscript(nPos);
	}

	@Override
	public int getIntSubscript(int nPos) {
		return __impl.getIntSubscript(nPos);
	}

	@Override
	public long getLongSubscript(int nPos) {
		return __impl.getLongSubscript(nPos);
	}

	@Override
	public double getDoubleSubscript(int nPos) {
		return __impl.getDoubleSubscript(nPos);
	}

	@Override
	public String getStringSubscript(int nPos) {
		return __impl.getStringSubscript(nPos);
	}

	@Override
	public int getSubscriptCount() {
		return __impl.getSubscriptCount();
	}

	@Override
	public void setSubscriptCount(int nCount) {
		__impl.setSubscriptCount(nCount);
	}

	@Override
	public String nextSubscript() {
		return __impl.nextSubscript();
	}

	@Override
	public String nextSubscript(Object ...subs) {
		return __impl.nextSubscript(subs);
	}

	@Override
	public String previousSubscript() {
		return __impl.previousSubscript();
	}

	@Override
	public String previousSubscript(Object ...subs) {
		return __impl.previousSubscript(subs);
	}

	/**
	 * lockType and lockMode are plain ints passed on unvalidated; their meaning and accepted
	 * values are defined by the delegate.
	 */
	@Override
	public void acquireLock(int lockType, int lockMode) {
		__impl.acquireLock(lockType, lockMode);
	}

	@Override
	public void acquireLock(int lockType, int lockMode, Object ...subs) {
		__impl.acquireLock(lockType, lockMode, subs);
	}

	@Override
	public void releaseLock(int lockType, int releaseMode) {
		__impl.releaseLock(lockType, releaseMode);
	}

	@Override
	public void releaseLock(int lockType, int releaseMode, Object ...subs) {
		__impl.releaseLock(lockType, releaseMode, subs);
	}

	/**
	 * Closes the delegate; the field still refers to it afterwards, so any later call on this
	 * wrapper still goes to the closed reference.
	 */
	@Override
	public void close() {
		__impl.close();
	}

	/**
	 * option codes and values are forwarded unchecked, with their meaning defined by the delegate.
	 */
	@Override
	public void setOption(int option, int nValue) {
		__impl.setOption(option, nValue);
	}

	@Override
	public int getOption(int option) {
		return __impl.getOption(option);
	}
}
