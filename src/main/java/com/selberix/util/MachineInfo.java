package com.selberix.util;

import java.net.InetAddress;

/**
 * Describes the client machine and process to the server at handshake.
 */
public class MachineInfo {

	public static String getUserName() {
		// Empty when the property is absent.
		return System.getProperty("user.name", "");
	}

	/**
	 * The local host name, or "localhost" when it cannot be resolved.
	 */
	public static String getMachineName() {
		// Any failure to resolve the host, not only UnknownHostException, falls back to
		// "localhost".
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			return "localhost";
		}
	}

	/**
	 * The command that started this process, or "java" when the platform does not tell it.
	 */
	public static String getExeName() {
		// ProcessHandle needs Java 9 or later.
		return ProcessHandle.current().info().command().orElse("java");
	}

	public static String getOSInfo() {
		// A missing name or version leaves an empty part around the single space.
		return System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
	}
}
