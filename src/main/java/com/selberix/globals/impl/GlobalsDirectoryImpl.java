package com.selberix.globals.impl;

import com.selberix.globals.ConnectionContext;
import com.selberix.globals.GlobalsDirectory;

public class GlobalsDirectoryImpl implements GlobalsDirectory {

	private GlobalsDirectory __impl;

	public GlobalsDirectoryImpl() {
		// The directory is obtained once, from the connection the context gives at construction,
		// and every later call uses it.
		__impl = ConnectionContext.getConnection().createGlobalsDirectory();
	}

   /**
    * Retrieve next global name in collation order.
    */
	@Override
	public String nextGlobalName() {
			return __impl.nextGlobalName();
	}

	/**
	 * Retrieve the global name following the given one in collation order.
	 */
	@Override
	public String nextGlobalName(String globalName){
			// globalName is passed unchanged; null and unknown names are handled by the delegate.
			return __impl.nextGlobalName(globalName);
	}

	/**
	 * Retrieve previous global name in collation order.
	 */
	@Override
	public String previousGlobalName() {
			return __impl.previousGlobalName();
	}

	/**
	 * Retrieve the global name preceding the given one in collation order.
	 */
	@Override
	public String previousGlobalName(String globalName) {
			return __impl.previousGlobalName(globalName);
	}

	/**
	 * Refresh the global list.
	 */
	@Override
	public void refresh() {
		__impl.refresh();
	}
	
	/**
	 * Explicitly close the global directory
	 */
	@Override
	public void close() {
		__impl.close();
	}

}
