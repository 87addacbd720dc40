/*
 * Claims the shared non-thread-specific session type when the class initializes, and loads the
 * native library only if that claim succeeds. connect relies on checkSessionType, which throws
 * once sessionType holds a different type, so the first mode chosen stays for the whole program.
 */
package com.selberix.internal.lcbjni;

import com.selberix.globals.internal.NonThreadSpecificSession;
import com.selberix.globals.internal.Session;
import com.selberix.xdo.DatabaseConnectionFactory;
import com.selberix.xdo.XDOException;

/**
 *	This class represents a non-thread-specific connection 
 * 	to a Cache database.
 *	<p>
 *	LCBJNINonThreadDatabaseConnection is used when development work
 *	is done within the non-thread-specific mode.
 *	<p>
 */

public class LCBJNINonThreadDatabaseConnection extends LCBJNIDatabaseConnection
{
  static
  {
    if (setSessionType())
    {
      try
      {
        System.loadLibrary("lcbjni");
      }
      catch (UnsatisfiedLinkError e)
      {
        // Records the link failure message on Session before rethrowing, so class initialization
        // fails.
        Session.unsatisfiedLinkError = e.getMessage();
        throw e;
      }
    }
  }

  protected void checkSessionType() throws XDOException
  {
    if (sessionType != SESSION_TYPE_NON_THREAD_SPECIFIC)
    {
      if (sessionType == SESSION_TYPE_THREAD_SPECIFIC)
        throw new XDOException("Cannot open non-thread-specific XDO database connection, thread-specific connection already exists");
      else
        throw new XDOException("Cannot open non-thread-specific XDO database connection, connection of a different type already exists");
    }
  }

	/**
	 * Empty because calling it forces class initialization, which runs the static block.
	 */
	public static void loadLibrary() {}


	protected synchronized static boolean setSessionType()
	{
		if (sessionType == SESSION_TYPE_UNKNOWN)
		{
			sessionType = SESSION_TYPE_NON_THREAD_SPECIFIC;

			DatabaseConnectionFactory.setConnectionTypeNonThreaded();

			// no globals session type chosen yet
			if (Session.getSessionType() == Session.SESSION_TYPE_UNKNOWN)
				NonThreadSpecificSession.loadLibrary();

			return true;
		}

		// A repeat claim for the same type still succeeds; any other type returns false, and the
		// library is not loaded.
		if (sessionType == SESSION_TYPE_NON_THREAD_SPECIFIC)
			return true;

		return false;
	}

}
