/*
 * Node reference, bound to a connection and a name, that reruns native initialisation on its own
 * handle and can merge a globals directory for a namespace.
 */
package com.selberix.globals.internal;

public class PrivateNodeReferenceJNI extends NodeReferenceJNI {
	PrivateNodeReferenceJNI(long connectionImpl, String name) {
		super(connectionImpl, name);
		initImpl(__impl);
	}

	void mergeGlobalsDirectory(String namespace) {
		mergeGlobalsDirectoryImpl(__impl, namespace);
	}

	native void mergeGlobalsDirectoryImpl(long impl, String namespace);
	native void initImpl(long connectionImpl);
}
