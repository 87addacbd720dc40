package com.selberix.xep;

/**
	Define a method to resolve an interface using the implementation class name.
*/
public interface InterfaceResolver {
	/**
	 * Returns the class to instantiate for the interface intf, given the implementation class name
	 * cls and a required superclass.
	 */
	public Class<?> getImplementationClass(Class intf, String cls, Class<?> superClazz);
}
