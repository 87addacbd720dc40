package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the server's JDBC driver: registers for jdbc:Cache://host:port/namespace and opens a
 * CacheConnection to the stand-in server.
 */
public class CacheDriver implements Driver {

    private static final String PREFIX = "jdbc:Cache://";

    static {
        try {
            DriverManager.registerDriver(new CacheDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String rest = url.substring(PREFIX.length());
        int colon = rest.indexOf(':'), slash = rest.indexOf('/');
        if (colon < 0 || slash < colon)
            throw new SQLException("Invalid URL, host:port/namespace expected: " + url);
        return new CacheConnection(rest.substring(0, colon), Integer.parseInt(rest.substring(colon + 1, slash)),
                rest.substring(slash + 1), info.getProperty("user", ""), info.getProperty("password", ""));
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
