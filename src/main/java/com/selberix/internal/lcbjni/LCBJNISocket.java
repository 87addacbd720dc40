package com.selberix.internal.lcbjni;

import com.selberix.xdo.XDOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * The methods in this class connect to and close a database server namespace through the native library
 * and return input/output streams bound to that connection.
 */
public class LCBJNISocket extends Socket {
	static {
		// Loads the native library when the class initializes, before connect or disconnect can be
		// called.
		LCBJNIDatabaseConnection.loadLibrary();
	}

	private int csl;
	private LCBJNIInputStream inStream;
	private LCBJNIOutputStream outStream;
	private boolean isClosed;
	private boolean isConnected;
	private boolean tcpNoDelay;
	private int sendBufferSize;
	private int receiveBufferSize;
	private int soTimeout;
	private long __impl; //native connection handle

	public static Socket getLCBJNISocket(String host, Integer port, String namespace, String user, String password, String exeName) throws SQLException {
		try {
			return new LCBJNISocket(host, port, namespace, user, password, exeName);
		} catch (IOException x){
			// Only the message is carried over; the IOException is not chained as the cause.
			throw new SQLException(x.getMessage());
		}
	}
	
    /**
     * Opens a native connection to the given namespace.
     * The host and port arguments are not used.
     *
     * @param host - not used
     * @param port - not used
     * @param namespace - database namespace name
     * @param user - database user name.
     * @param password - database password.	
     * @param exeName - name passed to the native connect call
	 * @throws IOException if the native connect fails
     */
	public LCBJNISocket(String host, int port, String namespace, String user, String password, String exeName) throws IOException {
		try {
			// If connect throws, construction fails and the state flags below are never set.
			__impl = this.connect(namespace, user, password, exeName);
		}catch (XDOException x) {
			throw new IOException(x.getMessage());
		}
		this.isClosed = false;
		this.isConnected = true;
	}
	    
	public InputStream getInputStream() throws IOException {
		// Each call creates a new stream and replaces the stored one; earlier streams stay bound
		// to this socket.
		inStream = new LCBJNIInputStream(this);
		return inStream;
	}

	public OutputStream getOutputStream() throws IOException {
		outStream = new LCBJNIOutputStream(this);
		return outStream;
	}

	synchronized public void close() throws IOException {
		// Disconnects only while connected, so a second close never disconnects the handle again.
		// Synchronized so that two concurrent closes cannot both pass this check.
		if (isConnected)
			this.disconnect(__impl);
		this.isClosed = true;
		this.isConnected = false;
	}
	public boolean isClosed() {
		return this.isClosed; 
	}
	public boolean isConnected() {
		return this.isConnected; 
	}

	/**
	 * This setter and the ones below only store the value on this object; none of them reaches the
	 * native connection.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		this.soTimeout = timeout;		
	}
	public int getSoTimeout() throws SocketException {
		return this.soTimeout;		
	}
	public void setTcpNoDelay(boolean flag) throws SocketException {
		this.tcpNoDelay = flag;
	}
	public void setSendBufferSize(int size) throws SocketException {
		this.sendBufferSize = size;
	}
	public void setReceiveBufferSize(int size) throws SocketException {
		this.receiveBufferSize = size;
	}
	public InetAddress getInetAddress() {
		try {
			// Reports the local host because the connection is made through the native library,
			// not over the network. Returns null if the local host cannot be resolved.
			return InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
		}
		return null;
	}
	
	/**
	 * close does not clear __impl, so after close this returns the disconnected handle.
	 */
	long getConnectionHandle() {
		return __impl;
	}
	
	private native long connect(String namespace, String username, String password, String exename) throws XDOException;
	private native void disconnect(long impl);

}
