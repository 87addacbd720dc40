package com.selberix.xep;

/**
	Define a method to resolve an interface using the implementation class name.
*/
public interface InterfaceResolver {
	/**
	 * Returns the class to instantiate for interfaceClass, declared by a field named fieldName (null
	 * when no field is known) of declaringClass.
	 */
	public Class<?> getImplementationClass(Class declaringClass, String fieldName, Class<?> interfaceClass);
}
