package com.selberix.xdo;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * DynamicObject encapsulates accessing properties of corresponding classes in Cache in a relational manner.
 * A DynamicObject may or may not represent an actual Cache instance, i.e. its Cache OID may or may not be valid. 
 */
public interface DynamicObject {

	/**
	 * Deletes persistent Cache object corresponding to this DynamicObject.
	 */
	public void delete() throws XDOException;

	/**
	 * Deletes persistent Cache object corresponding to this DynamicObject.
	 *
	 * @param implicit - Should be true if transaction starting/committing should be done
	 * @param priority - Transaction priority of change
	 */
	public void delete(boolean implicit, int priority) throws XDOException;

	/**
	 * Save this DynamicObject as a persistent Cache instance.
	 */
	public void save() throws XDOException;

	/**
	 * Save this DynamicObject as a persistent Cache instance.
	 *
	 * @param implicit - Should be true if transaction starting/committing should be done
	 * @param priority - Transaction priority of change
	 */
	public void save(boolean implicit, int priority) throws XDOException;

	/**
	 * Save this DynamicObject as a persistent Cache instance.
	 */
	public void insert() throws XDOException;

	/**
	 * Save this DynamicObject as a persistent Cache instance.
	 *
	 * @param implicit - Should be true if transaction starting/committing should be done
	 * @param priority - Transaction priority of change
	 */
	public void insert(boolean implicit, int priority) throws XDOException;

	/**
	 * Save this DynamicObject as a persistent Cache instance.
	 */
	public void update() throws XDOException;

	/**
	 * Save this DynamicObject as a persistent Cache instance.
	 *
	 * @param implicit - Should be true if transaction starting/committing should be done
	 * @param priority - Transaction priority of change
	 */
	public void update(boolean implicit, int priority) throws XDOException;

	/**
	 * Return the ID of this DynamicObject.
	 */
	public String getId();

	/**
	 * Returns true if this object is "null".
	 */
	public boolean isNull();

	/**
	 * Given a property name, returns the index of the property within the corresponding object
	 *
	 * @param propertyName - Name of the property
	 */
	public int getPropertyNumber(String propertyName) throws XDOException;

	/**
	 * The primitive getters can throw XDONullValueException because a primitive cannot hold null.
	 * The wrapper getters declare only XDOException.
	 */
	public int getInt(String propertyName) throws XDOException, XDONullValueException;

	public long getLong(String propertyName) throws XDOException, XDONullValueException;
	
	public Integer getIntegerWrapper(String propertyName) throws XDOException;

	public Long getLongWrapper(String propertyName) throws XDOException;

	public double getDouble(String propertyName) throws XDOException, XDONullValueException;

	public Double getDoubleWrapper(String propertyName) throws XDOException;

	/**
	 * Object-typed getters declare no null-value exception, unlike getInt, getLong and getDouble.
	 */
	public BigDecimal getBigDecimal(String propertyName) throws XDOException;

	public String getString(String propertyName) throws XDOException;

	/**
	 * These are the java.sql date and time types, not java.util.Date.
	 */
	public Date getDate(String propertyName) throws XDOException;

	public Time getTime(String propertyName) throws XDOException;

	public Timestamp getTimestamp(String propertyName) throws XDOException;

	/**
	 * Index-based getters mirror the name-based ones and follow the same null-value rule. The
	 * index is the number returned by getPropertyNumber.
	 */
	public int getInt(int propertyIndex) throws XDOException, XDONullValueException;

	public Integer getIntegerWrapper(int propertyIndex) throws XDOException;

	public long getLong(int propertyIndex) throws XDOException, XDONullValueException;
	
	public Long getLongWrapper(int propertyIndex) throws XDOException;

	public double getDouble(int propertyIndex) throws XDOException, XDONullValueException;
	
	public Double getDoubleWrapper(int propertyIndex) throws XDOException;

	public BigDecimal getBigDecimal(int propertyIndex) throws XDOException;

	public String getString(int propertyIndex) throws XDOException;

	public Date getDate(int propertyIndex) throws XDOException;

	public Time getTime(int propertyIndex) throws XDOException;

	public Timestamp getTimestamp(int propertyIndex) throws XDOException;


	/**
	 * Primitive and wrapper types are separate overloads. A bare null literal matches several
	 * overloads and does not compile, so callers must cast it, for example (Integer) null.
	 */
	public void set(String propertyName, int value) throws XDOException;

	public void set(String propertyName, Integer value) throws XDOException;

	public void set(String propertyName, long value) throws XDOException;

	public void set(String propertyName, Long value) throws XDOException;
	
	public void set(String propertyName, double value) throws XDOException;

	public void set(String propertyName, Double value) throws XDOException;

	public void set(String propertyName, BigDecimal value) throws XDOException;

	public void set(String propertyName, String value) throws XDOException;

	public void set(String propertyName, Date value) throws XDOException;

	public void set(String propertyName, Time value) throws XDOException;

	public void set(String propertyName, Timestamp value) throws XDOException;


	/**
	 * Index-based setters mirror the name-based ones and have the same overload rules.
	 */
	public void set(int propertyIndex, int value) throws XDOException;

	public void set(int propertyIndex, Integer value) throws XDOException;

	public void set(int propertyIndex, long value) throws XDOException;

	public void set(int propertyIndex, Long value) throws XDOException;
	
	public void set(int propertyIndex, double value) throws XDOException;

	public void set(int propertyIndex, Double value) throws XDOException;

	public void set(int propertyIndex, BigDecimal value) throws XDOException;

	public void set(int propertyIndex, String value) throws XDOException;

	public void set(int propertyIndex, Date value) throws XDOException;

	public void set(int propertyIndex, Time value) throws XDOException;

	public void set(int propertyIndex, Timestamp value) throws XDOException;

	public void cleanup();
}
