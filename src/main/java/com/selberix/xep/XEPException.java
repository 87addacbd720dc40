/*
 * Unchecked exception for persister failures; constructors wrapping a cause also copy the cause's
 * stack trace.
 */
package com.selberix.xep;

public class XEPException extends RuntimeException {
    public XEPException(Throwable e) {
        super(e);
        setStackTrace(e.getStackTrace());
    }

    public XEPException(Throwable e, String s) {
        super(s, e);
        setStackTrace(e.getStackTrace());
    }
    
    public XEPException(String s) {
        super(s);
    }
}
