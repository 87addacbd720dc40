/*
 * Session subclass whose node references are created on the native handle of the inherited
 * __connection, so they belong to that connection. NonThreadSpecificSessionInternal uses the
 * constructors that take no handle.
 */
package com.selberix.globals.internal.isc;

import com.selberix.globals.internal.GlobalsConnectionJNI;
import com.selberix.globals.internal.ThreadSpecificSession;

public class ThreadSpecificSessionInternal extends ThreadSpecificSession {

  ThreadSpecificSessionInternal(GlobalsConnectionJNI conn) {
    super(conn);
  }

  public NodeReferenceJNIInternal createNodeReferenceInternal() { return new NodeReferenceJNIInternal(__connection.impl()); }

  public NodeReferenceJNIInternal createNodeReferenceInternal(String name) { return new NodeReferenceJNIInternal(__connection.impl(), name); }

}
