package com.selberix.jdbc;
public abstract class CacheConnection implements java.sql.Connection {
  public abstract boolean isServerUnicode();
  public abstract String getServerLocale();
  public abstract String getHostAddress();
  public abstract void xepCall(byte[] buffer, int length) throws java.sql.SQLException;
  public abstract byte[] xepCallReturn(byte[] buffer, int length) throws java.sql.SQLException;
  public abstract int xepCallError(byte[] buffer, int length) throws java.sql.SQLException;
}
