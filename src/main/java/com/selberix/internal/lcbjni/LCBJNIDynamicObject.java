package com.selberix.internal.lcbjni;

import com.selberix.xdo.DynamicObject;
import com.selberix.xdo.XDOException;
import com.selberix.xdo.XDONullValueException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 *	This class represents a DynamicObject.
 *	<p>
 *	It provides access to persistent storage and retrieval of objects
 *	through a native handle obtained from a DatabaseConnection.
 */
public class LCBJNIDynamicObject implements DynamicObject {

	/**
	 * The handle comes from a native create or open call made by the connection; this object
	 * passes it to native code on every call until cleanup.
	 */
	LCBJNIDynamicObject(long impl) {
		__impl = impl;
	}

	/**
	 *	Deletes this object from the database
	 */
	public void delete() throws XDOException {

		deleteImpl(__impl);
	}


	/**
	 *	Deletes this object from the database
	 *@param deferIndices True to defer index updates, false to update the indices immediately
	 *@param timeout The timeout value
	 */
	public void delete(boolean deferIndices,int timeout)throws XDOException{
		deleteImpl(__impl, deferIndices, timeout);
	}


	/**
	 *	Saves this object into the database, if it is already there it's updated,
	 *	otherwise it is inserted.
	 */
	public void save() throws XDOException {
		saveImpl(__impl);
	}


	/**
	 *	Saves this object into the database, if it is already there it's updated,
	 *	otherwise it is inserted, but a timeout can be specified.
	 *@param deferIndices True to defer index updates, false to update the indices immediately
	 *@param timeout The timeout value
	 */
	public void save(boolean deferIndices,int timeout) throws XDOException {
		saveImpl(__impl,deferIndices,timeout);
	}


	/**
	 *	Saves this object into the database.
	 */
	public void insert() throws XDOException {
		insertImpl(__impl);
	}


	/**
	 *	Saves this object into the database.
	 *@param deferIndices True to defer index updates, false to update the indices immediately
	 *@param timeout The timeout value
	 */
	public void insert(boolean deferIndices,int timeout) throws XDOException {
		insertImpl(__impl,deferIndices,timeout);
	}


	/**
	 *	Updates this objects in the database.
	 */
	public void update() throws XDOException {
		updateImpl(__impl);
	}


	/**
	 *	Updates this objects in the database.
	 *@param deferIndices True to defer index updates, false to update the indices immediately
	 *@param timeout The timeout value
	 */
	public void update(boolean deferIndices,int timeout) throws XDOException {
		updateImpl(__impl,deferIndices,timeout);
	}


	/**
	 *	Returns the value of the objects ID.
	 *@return a string containing the value of the ID attribute
	 */
	public String getId() {
		return getIdImpl(__impl);
	}


	/**
	 *	Checks whether or not this object is Null
	 *@return true if this object is Null and false if it is not
	 */
	public boolean isNull() {
		return isNullImpl(__impl);
	}


	/**
	 *	Gives a property's attribute number given a property name
	 *@param propertyName a string containing the name of the property.
	 *@return an integer that represents the property name.
	 */
	public int getPropertyNumber(String propertyName) throws XDOException {
		return getPropertyNumberImpl(__impl, propertyName);
	}


	/**
	 *	Reads a property value of the type int given a property name
	 *@param propertyName The name of the property.
	 *@return the value of the property.
	 */
        public int getInt(String propertyName) throws XDOException, XDONullValueException {
		return getIntImpl(__impl, propertyName);
	}

        public Integer getIntegerWrapper(String propertyName) throws XDOException {
          Integer result;
          try {
            // Native code throws XDONullValueException for a null property, and it becomes a null
            // wrapper here instead of a primitive that has no null value.
            result = new Integer(getIntImpl(__impl, propertyName)); 
          } catch (XDONullValueException nve) {
            result = null;
          }
          return result;
        }


	/**
	 *	Reads a property value of the type long given a property name
	 *@param propertyName The name of the property.
	 *@return the value of the property.
	 */
        public long getLong(String propertyName) throws XDOException, XDONullValueException {
		return getLongImpl(__impl, propertyName);
        }

        public Long getLongWrapper(String propertyName) throws XDOException {
          Long result;
          try {
            // As with the int wrapper, a null property becomes null rather than an exception.
            result = new Long(getLongImpl(__impl, propertyName)); 
          } catch (XDONullValueException nve) {
            result = null;
          }
          return result;
        }


	/**
	 *	Reads a property value of the type double given a property name
	 *@param propertyName The name of the property.
	 *@return the value of the property.
	 */
	public double getDouble(String propertyName) throws XDOException, XDONullValueException {
		return getDoubleImpl(__impl, propertyName);
	}

        public Double getDoubleWrapper(String propertyName) throws XDOException {
          Double result;
          try {
            // As with the int wrapper, a null property becomes null rather than an exception.
            result = new Double(getDoubleImpl(__impl, propertyName)); 
          } catch (XDONullValueException nve) {
            result = null;
          }
          return result;
        }


	/**
	 *	Reads a property value of the type BigDecimal given a property name
	 *@param propertyName The name of the property.
	 *@return the value of the property.
	 */
	public BigDecimal getBigDecimal(String propertyName) throws XDOException {
    // Native code reports through its return value and fills __decUnscaledValue and __decExponent;
    // zero means the property is null and null is returned.
    BigDecimal retval = null;
    if (0 != getBigDecimalImpl(__impl, propertyName))
    {
      // A positive exponent cannot become a negative scale here, so the value is built at scale 0
      // and the point moved right; unscaled 15 with exponent 2 gives 1500.
      if (__decExponent > 0)
      {
        retval = new BigDecimal(BigInteger.valueOf(__decUnscaledValue),0);
        retval = retval.movePointRight(__decExponent);
      }
      else
      {
        // A zero or negative exponent becomes a scale of the same size; unscaled 1234 with
        // exponent -2 gives 12.34.
        retval = new BigDecimal(BigInteger.valueOf(__decUnscaledValue),-__decExponent);
      }
    }
    return retval;
  }


	/**
	 *	Reads a property value of the type string given a property name
	 *@param propertyName The name of the property.
	 *@return the value of the property.
	 */
	public String getString(String propertyName) 
   throws XDOException {
    return getStringImpl(__impl,propertyName);
  }


	/**
	 *	Reads a property value of the type Date given a property name
	 *@param propertyName The name of the property.
	 *@return the value of the property.
	 */	public Date getDate(String propertyName) throws XDOException {
    // Native code fills __dYear as years since 1900 and __dMonth from zero; a zero return means
    // null and null is returned.
    Date myDate = null;
		if (0 != getDateImpl(__impl, propertyName))
		{
			// The shared static calendar is cloned so this read does not change the fields of the
			// one shared by all objects.
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			// The date is set at midnight in the default time zone; year 124 and month 0 give
			// January of 2024.
			myCal.set(__dYear + 1900, __dMonth + Calendar.JANUARY, __dDate, 0, 0, 0);
			// Calendar.set leaves milliseconds alone, so they are cleared here or the clone's
			// leftover milliseconds would end up in the result.
			myCal.set(Calendar.MILLISECOND, 0);
			myDate = new Date(myCal.getTime().getTime());
		}
		return myDate;
	}


	/**
	 *	Reads a property value of the type Time given a property name
	 *@param propertyName The name of the property.
	 *@return the value of the property.
	 */
	public Time getTime(String propertyName) throws XDOException {
		Time myTime = null;
		if (0 != getTimeImpl(__impl, propertyName))
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			// Only the time of day matters; the fixed date fields are placeholders and the result
			// depends on the default time zone.
			myCal.set(0, 1, 1, __tHour, __tMinute, __tSecond);
			myCal.set(Calendar.MILLISECOND, 0);
			myTime = new Time(myCal.getTime().getTime());
		}
		return myTime;
	}


	/**
	 *	Reads a property value of the type Timestamp given a property name
	 *@param propertyName The name of the property.
	 *@return the value of the property.
	 */
	public Timestamp getTimestamp(String propertyName) throws XDOException
	{
		Timestamp myTs = null;
		if (0 != getTimestampImpl(__impl, propertyName))
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			// Whole seconds go through the calendar, and setNanos then sets the sub-second part
			// from __tNanos, replacing the milliseconds cleared just below.
			myCal.set(__dYear + 1900, __dMonth + Calendar.JANUARY, __dDate, __tHour, __tMinute, __tSecond);
			myCal.set(Calendar.MILLISECOND, 0);
			myTs = new Timestamp(myCal.getTime().getTime());
			myTs.setNanos(__tNanos);
		}
		return myTs;
	}


	/**
	 *	Reads a property value of the type int given a property number
	 *@param propertyNumber The number of the property.
	 *@return the value of the property.
	 */
        public int getInt(int propertyNumber) throws XDOException, XDONullValueException {
		return getIntImpl(__impl, propertyNumber);
	}

        public Integer getIntegerWrapper(int propertyNumber) throws XDOException {
          Integer result;
          try {
            result = new Integer(getIntImpl(__impl, propertyNumber)); 
          } catch (XDONullValueException nve) {
            result = null;
          }
          return result;
        }


	/**
	 *	Reads a property value of the type long given a property number
	 *@param propertyNumber The number of the property.
	 *@return the value of the property.
	 */
        public long getLong(int propertyNumber) throws XDOException, XDONullValueException {
		return getLongImpl(__impl, propertyNumber);
	}

        public Long getLongWrapper(int propertyNumber) throws XDOException {
          Long result;
          try {
            result = new Long(getLongImpl(__impl, propertyNumber)); 
          } catch (XDONullValueException nve) {
            result = null;
          }
          return result;
        }


	/**
	 *	Reads a property value of the type double given a property number
	 *@param propertyNumber The number of the property.
	 *@return the value of the property.
	 */
	public double getDouble(int propertyNumber) throws XDOException, XDONullValueException {
		return getDoubleImpl(__impl, propertyNumber);
	}

        public Double getDoubleWrapper(int propertyNumber) throws XDOException {
          Double result;
          try {
            result = new Double(getDoubleImpl(__impl, propertyNumber)); 
          } catch (XDONullValueException nve) {
            result = null;
          }
          return result;
        }


	/**
	 *	Reads a property value of the type BigDecimal given a property number
	 *@param propertyNumber The number of the property.
	 *@return the value of the property.
	 */
	public BigDecimal getBigDecimal(int propertyNumber) throws XDOException {
    // Same decoding as the name-based getBigDecimal: zero means null, positive exponents move the
    // point right and others become the scale.
    BigDecimal retval = null;
    if (0 != getBigDecimalImpl(__impl, propertyNumber))
    {
      if (__decExponent > 0)
      {
        retval = new BigDecimal(BigInteger.valueOf(__decUnscaledValue),0);
        retval = retval.movePointRight(__decExponent);
      }
      else
      {
        retval = new BigDecimal(BigInteger.valueOf(__decUnscaledValue),-__decExponent);
      }
    }
    return retval;
  }


	/**
	 *	Reads a property value of the type string given a property number
	 *@param propertyNumber The number of the property.
	 *@return the value of the property.
	 */
	public String getString(int propertyNumber) 
   throws XDOException {
    return getStringImpl(__impl,propertyNumber);
  }


	/**
	 *	Reads a property value of the type Date given a property number
	 *@param propertyNumber The number of the property.
	 *@return the value of the property.
	 */
	public Date getDate(int propertyNumber) throws XDOException {
    // Same as the name-based getDate: zero means null, and a year since 1900 and a zero-based
    // month rebuild a local midnight date.
    Date myDate = null;
		if (0 != getDateImpl(__impl, propertyNumber))
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			myCal.set(__dYear + 1900, __dMonth + Calendar.JANUARY, __dDate, 0, 0, 0);
			myCal.set(Calendar.MILLISECOND, 0);
			myDate = new Date(myCal.getTime().getTime());
		}
		return myDate;
	}


	/**
	 *	Reads a property value of the type Time given a property number
	 *@param propertyNumber The number of the property.
	 *@return the value of the property.
	 */
	public Time getTime(int propertyNumber) throws XDOException {
		// Same as the name-based getTime: zero means null, and only hour, minute and second are
		// kept.
		Time myTime = null;
		if (0 != getTimeImpl(__impl, propertyNumber))
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			myCal.set(0, 1, 1, __tHour, __tMinute, __tSecond);
			myCal.set(Calendar.MILLISECOND, 0);
			myTime = new Time(myCal.getTime().getTime());
		}
		return myTime;
	}


	/**
	 *	Reads a property value of the type Timestamp given a property number
	 *@param propertyNumber The number of the property.
	 *@return the value of the property.
	 */
	public Timestamp getTimestamp(int propertyNumber) throws XDOException
	{
		// Same as the name-based getTimestamp: whole seconds come from the calendar and nanos are
		// set afterwards.
		Timestamp myTs = null;
		if (0 != getTimestampImpl(__impl, propertyNumber))
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			myCal.set(__dYear + 1900, __dMonth + Calendar.JANUARY, __dDate, __tHour, __tMinute, __tSecond);
			myCal.set(Calendar.MILLISECOND, 0);
			myTs = new Timestamp(myCal.getTime().getTime());
			myTs.setNanos(__tNanos);
		}
		return myTs;
	}


	/**
	 *	Sets a property value given the property name and new value of the type int
	 *@param propertyName Self explanatory.
	 *@param value The new value.
	 */
	public void set(String propertyName, int value) throws XDOException {
		setImpl(__impl, propertyName, value);
	}

        public void set(String propertyName, Integer value) throws XDOException {
          // A null Integer is stored as an int null in native code instead of being unboxed, which
          // would throw.
          if(value==null) setIntNullImpl(__impl, propertyName);
          else setImpl(__impl,propertyName,value.intValue());
        }


	/**
	 *	Sets a property value given the property name and new value of the type long
	 *@param propertyName Self explanatory.
	 *@param value The new value.
	 */
	public void set(String propertyName, long value) throws XDOException {
		setImpl(__impl, propertyName, value);
	}

        public void set(String propertyName, Long value) throws XDOException {
          // A null Long goes through the same int null call as Integer.
          if(value==null) setIntNullImpl(__impl, propertyName);
          else setImpl(__impl,propertyName,value.longValue());
        }


	/**
	 *	Sets a property value given the property name and new value of the type double
	 *@param propertyName Self explanatory.
	 *@param value The new value.
	 */
	public void set(String propertyName, double value) throws XDOException {
		setImpl(__impl, propertyName, value);
	}

        public void set(String propertyName, Double value) throws XDOException {
          if(value==null) setDoubleNullImpl(__impl, propertyName);
          else setImpl(__impl,propertyName,value.doubleValue());
        }


	/**
	 *	Sets a property value given the property name and new value of the type BigDecimal
	 *@param propertyName Self explanatory.
	 *@param value The new value.
	 */
	public void set(String propertyName, BigDecimal value) throws XDOException {
		// A decimal is sent as unscaled long and exponent equal to minus the scale, so 12.34
		// becomes 1234 and -2; longValue keeps only the low 64 bits of a larger unscaled value.
		if (value == null)
    	setDecimalNullImpl(__impl, propertyName);
    else
      setImpl(__impl, propertyName, value.unscaledValue().longValue(), -value.scale());
	}
        

	/**
	 *	Sets a property value given the property name and new value of the type String
	 *@param propertyName Self explanatory.
	 *@param value The new value.
	 */
	public void set(String propertyName, String value)
   throws XDOException {
    setImpl(__impl, propertyName, value);
  }


	/**
	 *	Sets a property value given the property name and new value of the type Date
	 *@param propertyName Self explanatory.
	 *@param value The new value.
	 */
	public void set(String propertyName, Date value)
   throws XDOException {
		// A null date is sent as day 0 while the year and month fields keep old values, so native
		// code must treat a zero day as null.
		if (value == null)
   		__dDate = 0;
		else
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			myCal.setTime(value);
      		// Year is stored as years since 1900 and month from zero, the same encoding getDate
      		// reads.
      		__dYear  = myCal.get(Calendar.YEAR) - 1900;
			__dMonth = myCal.get(Calendar.MONTH);
			__dDate  = myCal.get(Calendar.DATE);
		}
		setDateImpl(__impl, propertyName, __dYear, __dMonth, __dDate);
	}


	/**
	 *	Sets a property value given the property name and new value of the type Time
	 *@param propertyName Self explanatory.
	 *@param value The new value.
	 */
	public void set(String propertyName, Time value)
   throws XDOException {
		// A null time is sent as hour -1; the minute and second fields keep their old values.
		if (value == null)
        	__tHour = (-1);
		else
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			// The calendar is set from the millisecond value, so the fields are read in the
			// default time zone.
			myCal.setTimeInMillis(value.getTime());
			__tHour   = myCal.get(Calendar.HOUR_OF_DAY);
			__tMinute = myCal.get(Calendar.MINUTE);
			__tSecond = myCal.get(Calendar.SECOND);
		}
		setTimeImpl(__impl, propertyName, __tHour, __tMinute, __tSecond);
	}


	/**
	 *	Sets a property value given the property name and new value of the type Timestamp
	 *@param propertyName Self explanatory.
	 *@param value The new value.
	 */
	public void set(String propertyName, Timestamp value)
   throws XDOException {
		// As with Date, a zero day marks null and the other fields keep their old values.
		if (value == null)
   		__dDate = 0;
		else
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			myCal.setTimeInMillis(value.getTime());
			__dYear   = myCal.get(Calendar.YEAR) - 1900;
			__dMonth  = myCal.get(Calendar.MONTH);
			__dDate   = myCal.get(Calendar.DATE);
			__tHour   = myCal.get(Calendar.HOUR_OF_DAY);
			__tMinute = myCal.get(Calendar.MINUTE);
			__tSecond = myCal.get(Calendar.SECOND);
			// Nanos come from the Timestamp itself, since the calendar holds only whole
			// milliseconds.
			__tNanos  = value.getNanos();
		}
		setTimestampImpl(__impl, propertyName, __dYear, __dMonth, __dDate, __tHour, __tMinute, __tSecond, __tNanos);
	}


	/**
	 *	Sets a property value given the property number and new value of the type int
	 *@param propertyNumber Self explanatory.
	 *@param value The new value.
	 */
	public void set(int propertyNumber, int value) throws XDOException {
		setImpl(__impl, propertyNumber, value);
	}

        public void set(int propertyNumber, Integer value) throws XDOException {
          if(value==null) setIntNullImpl(__impl, propertyNumber);
          else setImpl(__impl,propertyNumber,value.intValue());
        }


	/**
	 *	Sets a property value given the property number and new value of the type long
	 *@param propertyNumber Self explanatory.
	 *@param value The new value.
	 */
	public void set(int propertyNumber, long value) throws XDOException {
		setImpl(__impl, propertyNumber, value);
	}

        public void set(int propertyNumber, Long value) throws XDOException {
          if(value==null) setIntNullImpl(__impl, propertyNumber);
          else setImpl(__impl,propertyNumber,value.longValue());
        }


	/**
	 *	Sets a property value given the property number and new value of the type double
	 *@param propertyNumber Self explanatory.
	 *@param value The new value.
	 */
	public void set(int propertyNumber, double value) throws XDOException {
		setImpl(__impl, propertyNumber, value);
	}

        public void set(int propertyNumber, Double value) throws XDOException {
          if(value==null) setDoubleNullImpl(__impl, propertyNumber);
          else setImpl(__impl,propertyNumber,value.doubleValue());
        }


	/**
	 *	Sets a property value given the property number and new value of the type BigDecimal
	 *@param propertyNumber Self explanatory.
	 *@param value The new value.
	 */
	public void set(int propertyNumber, BigDecimal value) throws XDOException {
        	// Same encoding as the name-based BigDecimal setter: unscaled long plus minus the
        	// scale, with null sent as a decimal null.
        	if (value == null)
        		setDecimalNullImpl(__impl, propertyNumber);
                else
                        setImpl(__impl, propertyNumber, value.unscaledValue().longValue(), -value.scale());
      }
        

	/**
	 *	Sets a property value given the property number and new value of the type String
	 *@param propertyNumber Self explanatory.
	 *@param value The new value.
	 */
	public void set(int propertyNumber, String value)
   throws XDOException {
    setImpl(__impl, propertyNumber, value);
  }


	/**
	 *	Sets a property value given the property number and new value of the type Date
	 *@param propertyNumber Self explanatory.
	 *@param value The new value.
	 */
	public void set(int propertyNumber, Date value)
   throws XDOException {
		// Same as the name-based Date setter: a zero day marks null.
		if (value == null)
   		__dDate = 0;
		else
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			myCal.setTime(value);
      		__dYear  = myCal.get(Calendar.YEAR) - 1900;
			__dMonth = myCal.get(Calendar.MONTH);
			__dDate  = myCal.get(Calendar.DATE);
		}
		setDateImpl(__impl, propertyNumber, __dYear, __dMonth, __dDate);
	}


	/**
	 *	Sets a property value given the property number and new value of the type Time
	 *@param propertyNumber Self explanatory.
	 *@param value The new value.
	 */
	public void set(int propertyNumber, Time value)
   throws XDOException {
		// Same as the name-based Time setter: hour -1 marks null.
		if (value == null)
        	__tHour = (-1);
		else
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			myCal.setTimeInMillis(value.getTime());
			__tHour   = myCal.get(Calendar.HOUR_OF_DAY);
			__tMinute = myCal.get(Calendar.MINUTE);
			__tSecond = myCal.get(Calendar.SECOND);
		}
		setTimeImpl(__impl, propertyNumber, __tHour, __tMinute, __tSecond);
	}


	/**
	 *	Sets a property value given the property number and new value of the type Timestamp
	 *@param propertyNumber Self explanatory.
	 *@param value The new value.
	 */
	public void set(int propertyNumber, Timestamp value)
   throws XDOException {
		// Same as the name-based Timestamp setter: a zero day marks null.
		if (value == null)
   		__dDate = 0;
		else
		{
			Calendar myCal = (Calendar)__defaultCalendar.clone();
			myCal.setTimeInMillis(value.getTime());
			__dYear   = myCal.get(Calendar.YEAR) - 1900;
			__dMonth  = myCal.get(Calendar.MONTH);
			__dDate   = myCal.get(Calendar.DATE);
			__tHour   = myCal.get(Calendar.HOUR_OF_DAY);
			__tMinute = myCal.get(Calendar.MINUTE);
			__tSecond = myCal.get(Calendar.SECOND);
			__tNanos  = value.getNanos();
		}
		setTimestampImpl(__impl, propertyNumber, __dYear, __dMonth, __dDate, __tHour, __tMinute, __tSecond, __tNanos);
	}


	/**
	 *	Indicates to the system this object is no longer needed, i.e., close it.
	 */
	public void cleanup()
	{
		// The handle is cleared after release, so later calls pass zero to native code and not a
		// released handle.
		cleanupImpl(__impl);
		__impl = 0;
	}
  
  // private native methods

  private native void deleteImpl(long impl);
  private native void deleteImpl(long impl, boolean deferIndices,int timeout);
  private native void saveImpl(long impl);
  private native void saveImpl(long impl,boolean deferIndices,int timeout);
  private native void insertImpl(long impl);
  private native void insertImpl(long impl,boolean deferIndices,int timeout);
  private native void updateImpl(long impl);
  private native void updateImpl(long impl,boolean deferIndices,int timeout);
  private native String getIdImpl(long impl);
  private native boolean isNullImpl(long impl);
  private native int getPropertyNumberImpl(long impl, String propertyName);
  private native int getIntImpl(long impl, String propertyName) throws XDONullValueException;
  private native long getLongImpl(long impl, String propertyName) throws XDONullValueException;
  private native double getDoubleImpl(long impl, String propertyName) throws XDONullValueException;
  private native int getBigDecimalImpl(long impl, String propertyName);
  private native String getStringImpl(long impl, String propertyName);
  private native int getDateImpl(long impl, String propertyName);
  private native int getTimeImpl(long impl, String propertyName);
  private native int getTimestampImpl(long impl, String propertyName);
  private native int getIntImpl(long impl, int propertyNumber) throws XDONullValueException;
  private native long getLongImpl(long impl, int propertyNumber) throws XDONullValueException;
  private native double getDoubleImpl(long impl, int propertyNumber) throws XDONullValueException;
  private native int getBigDecimalImpl(long impl, int propertyNumber);
  private native String getStringImpl(long impl, int propertyNumber);
  private native int getDateImpl(long impl, int propertyNumber);
  private native int getTimeImpl(long impl, int propertyNumber);
  private native int getTimestampImpl(long impl, int propertyNumber);
  private native void setImpl(long impl, String propertyName, int value);
  private native void setImpl(long impl, String propertyName, long value);
  private native void setImpl(long impl, String propertyName, double value);
  private native void setImpl(long impl, String propertyName, long unscaledValue, int scale);
  private native void setIntNullImpl(long impl, String propertyName);
  private native void setDoubleNullImpl(long impl, String propertyName);
  private native void setDecimalNullImpl(long impl, String propertyName);
  private native void setImpl(long impl, String propertyName, String value);
  private native void setDateImpl(long impl, String propertyName, int year, int month, int day);
  private native void setTimeImpl(long impl, String propertyName, int hour, int minute, int second);
  private native void setTimestampImpl(long impl, String propertyName, int year, int month,
		  int day, int hour, int minute, int second, int nanos);
  private native void setImpl(long impl, int propertyNumber, int value);
  private native void setImpl(long impl, int propertyNumber, long value);
  private native void setImpl(long impl, int propertyNumber, double value);
  private native void setImpl(long impl, int propertyNumber, long unscaledValue, int scale);
  private native void setIntNullImpl(long impl, int propertyNumber);
  private native void setDoubleNullImpl(long impl, int propertyNumber);
  private native void setDecimalNullImpl(long impl, int propertyNumber);
  private native void setImpl(long impl, int propertyNumber, String value);
  private native void setDateImpl(long impl, int propertyNumber, int year, int month, int day);
  private native void setTimeImpl(long impl, int propertyNumber, int hour, int minute, int second);
  private native void setTimestampImpl(long impl, int propertyNumber, int year, int month,
		int day, int hour, int minute, int second, int nanos);
  private native void cleanupImpl(long impl);
	
  /* private data */
  
  private long __impl;


  /**
   * Scratch fields that native getters fill before returning and that the setters fill before
   * sending, so one object must not be read or written by two threads at once.
   */
  private int __dYear, __dMonth, __dDate;
	private int __tHour, __tMinute, __tSecond, __tNanos;
	private long __decUnscaledValue;
	private int __decExponent;
	
	/**
	 * One calendar shared by all instances; methods use clones of it, never the calendar itself,
	 * and it carries the default time zone as read when the class loads.
	 */
	static private java.util.Calendar __defaultCalendar = java.util.Calendar.getInstance();
}
