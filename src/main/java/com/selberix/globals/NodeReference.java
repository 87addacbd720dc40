/*
 * Defines a movable reference to one global node. The reference keeps a global name and a list of
 * subscripts that appendSubscript, setSubscript and setSubscriptCount change. The overloads with
 * trailing subs address a node below the current one without moving the reference. Reads, writes,
 * kills, existence checks, subscript walks and locks act on the node so addressed.
 */
package com.selberix.globals;

/**
 * A reference to a global node, addressed by a global name and subscripts.
 */
public interface NodeReference {

	public void setName(String globalName);
	public String getName();
	public Object getObject();
	public Object getObject(Object ...subs);
	public int getInt();
	public int getInt(Object ...subs);
	public long getLong();
	public long getLong(Object ...subs);
	public double getDouble();
	public double getDouble(Object ...subs);
	public String getString();
	public String getString(Object ...subs);
	public byte[] getBytes();
	public byte[] getBytes(Object ...subscripts);
	public ValueList getList();
	public ValueList getList(Object ...subs);
	public ValueList getList(ValueList reuseList);
	public ValueList getList(ValueList reuseList, Object ...subs);
	public void set(int nValue);
	public void set(int nValue, Object ...subs);
	public void set(long nValue);
	public void set(long nValue, Object ...subs);
	public void set(double dblValue);
	public void set(double dblValue, Object ...subs);
	public void set(String sValue);
	public void set(String sValue, Object ...subs);
	public void set(byte[] aBytes);
	public void set(byte[] aBytes, Object ...subscripts);
	public void set(ValueList list);
	public void set(ValueList list, Object ...subs);
	public void kill();
	public void kill(Object ...subs);
	/**
	 * killNode removes only the value at the node and keeps its subnodes, where kill removes the
	 * whole subtree, as GlobalsTest checks.
	 */
	public void killNode();
	public void killNode(Object ...subs);
	/**
	 * Returns the new value, counting from 0 on an undefined node: increment(5) then increment(2)
	 * gives 5 and then 7.
	 */
	public long increment(int incVal);
	public long increment(int incVal, Object ...subs);
	public boolean exists();
	public boolean exists(Object ...subs);
	public boolean hasSubnodes();
	public boolean hasSubnodes(Object ...subs);
	public void appendSubscript(int sub);
	public void appendSubscript(long sub);
	public void appendSubscript(double sub);
	public void appendSubscript(String sub);
	/**
	 * In GlobalsTest, position 3 on a one-subscript reference throws.
	 */
	public void setSubscript(int nPos, int value);
	public void setSubscript(int nPos, long value);
	public void setSubscript(int nPos, double value);
	public void setSubscript(int nPos, String sValue);
	public Object getObjectSubscript(int nPos);
	public int getIntSubscript(int nPos);
	public long getLongSubscript(int nPos);
	public double getDoubleSubscript(int nPos);
	public String getStringSubscript(int nPos);
	public int getSubscriptCount();
	public void setSubscriptCount(int nCount);
	/**
	 * Returns the subscript collating after the last one without changing it, and an empty string
	 * at the end, so a walk starts from "" and stores each result back with setSubscript.
	 */
	public String nextSubscript();
	public String nextSubscript(Object ...subs);
	public String previousSubscript();
	public String previousSubscript(Object ...subs);
	public void acquireLock(int lockType, int lockMode);
	public void acquireLock(int lockType, int lockMode, Object ...subs);
	public void releaseLock(int lockType, int releaseMode);
	public void releaseLock(int lockType, int releaseMode, Object ...subs);
	public void close();
	public void setOption(int option, int nValue);
	public int getOption(int option);

}
