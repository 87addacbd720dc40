/*
 * Signals a null value from DynamicObject getters returning primitives, like getInt.
 */
package com.selberix.xdo;

public class XDONullValueException extends XDOException {
	
	public XDONullValueException(String msg) {
		super(msg);
	}
}
