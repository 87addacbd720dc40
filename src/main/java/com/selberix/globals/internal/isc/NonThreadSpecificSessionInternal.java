/*
 * Session subclass that creates internal node references through the constructors that take no
 * connection handle, unlike ThreadSpecificSessionInternal, which passes its connection's handle.
 */
package com.selberix.globals.internal.isc;

import com.selberix.globals.internal.GlobalsConnectionJNI;
import com.selberix.globals.internal.NonThreadSpecificSession;

public class NonThreadSpecificSessionInternal extends NonThreadSpecificSession {

  NonThreadSpecificSessionInternal(GlobalsConnectionJNI conn) {
    super(conn);
  }

  public NodeReferenceJNIInternal createNodeReferenceInternal() { return new NodeReferenceJNIInternal(); }

  public NodeReferenceJNIInternal createNodeReferenceInternal(String name) { return new NodeReferenceJNIInternal(name); }

}
