package com.selberix.globals;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the connection of this process, or of this thread when the threading model is
 * thread-specific.
 */
public class ConnectionContext {

	/**
	 * Option 1 is the threading model: 2 is non-thread-specific, one connection for the process;
	 * 3 is thread-specific, one connection for each thread.
	 */
	private static int threadingModel = 2;

	/**
	 * Keyed by connection class name. Under threading model 2, every thread gets the same
	 * instance.
	 */
	private static final Map<String, Connection> processConnections = new HashMap<String, Connection>();

	/**
	 * initialValue gives each thread its own empty map, so under model 3 a thread never sees
	 * another thread's connection.
	 */
	private static final ThreadLocal<Map<String, Connection>> threadConnections = new ThreadLocal<Map<String, Connection>>() {
		protected Map<String, Connection> initialValue() {
			return new HashMap<String, Connection>();
		}
	};

	public static Connection getConnection() {
		return getConnection("com.selberix.globals.internal.GlobalsConnectionJNI");
	}

	/**
	 * Creates on first use, and keeps, a connection of the named class, built with the current
	 * threading model.
	 */
	protected static synchronized Connection getConnection(String className) {
		// The model is read on each call. Connections made before setOption changes it stay in the
		// map they were made in, built with the old model.
		Map<String, Connection> connections = (threadingModel == 3) ? threadConnections.get() : processConnections;
		Connection connection = connections.get(className);
		if (connection == null) {
			try {
				// The connection class needs a public constructor that takes the threading model
				// as an int.
				connection = (Connection) Class.forName(className).getConstructor(int.class).newInstance(threadingModel);
			} catch (InvocationTargetException ex) {
				// A RuntimeException thrown by the constructor is rethrown unwrapped. Only checked
				// causes become GlobalsException.
				if (ex.getCause() instanceof RuntimeException)
					throw (RuntimeException) ex.getCause();
				throw new GlobalsException("Cannot create connection " + className + ": " + ex.getCause());
			} catch (Exception ex) {
				throw new GlobalsException("Cannot create connection " + className + ": " + ex);
			}
			// The connection is cached only after it was created, so a failed creation is tried
			// again on the next call.
			connections.put(className, connection);
		}
		return connection;
	}

	/**
	 * Only option 1 exists, and it accepts only 2 or 3. Anything else throws without changing the
	 * model.
	 */
	public static void setOption(int option, int value) {
		if (option != 1)
			throw new GlobalsException("Invalid option: " + option);
		if (value != 2 && value != 3)
			throw new GlobalsException("Invalid THREADING_MODEL option: " + value);
		threadingModel = value;
	}
}
