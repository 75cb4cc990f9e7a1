/*
 * Stand-in for Borland JDataStore's JDBC driver (commercial, not served by any registry). It takes
 * URLs jdbc:borland:dslocal:<path>.jds and hands them on to H2, whose database lives in the
 * store's folder as <path>.jds/store.
 */
package com.borland.datastore.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DataStoreDriver implements Driver {
   private static final String PREFIX = "jdbc:borland:dslocal:";

   static {
      try {
         DriverManager.registerDriver(new DataStoreDriver());
      } catch (SQLException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   public Connection connect(String url, Properties info) throws SQLException {
      if (!acceptsURL(url)) {
         return null;
      }
      String path = url.substring(PREFIX.length());
      return DriverManager.getConnection("jdbc:h2:" + path + File.separator + "store", info);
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
