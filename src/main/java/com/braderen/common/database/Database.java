/*
 * Base class for the engine-specific databases: subclasses set the driver class, URL prefix and
 * file location and fill the connection field in connect, and this class runs SQL over that
 * connection. The SQL helpers catch exceptions, print them and return a marker value instead of
 * throwing, so callers must check what they get back.
 */
package com.braderen.common.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class Database {
   protected String os = null;
   protected String version = null;
   protected Options options = new Options();
   /**
    * Holds connections that the HSQLDB subclass queues on connect and takes on disconnect; the
    * other subclasses shown never use it.
    */
   protected BlockingQueue queue = new BlockingQueue();
   protected String urlPrefix = "";
   protected String driverClass = "";
   protected String userName = "";
   protected String password = "";
   protected final String fileSeparator = System.getProperty("file.separator");
   public static final int DEFAULT_MODE = 1;
   protected String databasePath;
   protected String databaseName;
   protected Connection connection;
   /**
    * Static, so one flag is shared by every Database instance and reflects the last connect or
    * disconnect on any of them.
    */
   public static boolean connected = false;

   public String getOs() {
      return this.os;
   }

   public String getVersion() {
      return this.version;
   }

   public Database() {
   }

   public Database(String userName, String password) {
      this.userName = userName;
      this.password = password;
   }

   public abstract void connect() throws ClassNotFoundException, SQLException;

   public abstract void connect(String userName, String password) throws ClassNotFoundException, SQLException;

   public abstract void disconnect();

   public abstract void shutdown();

   public abstract boolean exists();

   public abstract void setLocation(String path, String name);

   public abstract void create();

   public abstract void initialize(String path, String name);

   /**
    * Returns true only when the statement produced a result set; false also covers failure.
    */
   public boolean execute(String sql) {
      boolean result = false;

      try {
         result = this.connection.createStatement().execute(sql);
      } catch (SQLException e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Returns -1 when the update fails; a successful update count is never negative.
    */
   public int executeUpdate(String sql) {
      int count = -1;

      try {
         count = this.connection.createStatement().executeUpdate(sql);
      } catch (SQLException e) {
         e.printStackTrace();
      }

      return count;
   }

   public int executeUpdate(PreparedStatement statement) {
      int count = -1;

      try {
         count = statement.executeUpdate();
      } catch (SQLException e) {
         e.printStackTrace();
      }

      return count;
   }

   /**
    * Returns null on failure, so the result must be checked before use.
    */
   public PreparedStatement prepareStatement(String sql) {
      try {
         return this.connection.prepareStatement(sql);
      } catch (SQLException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Returns null if the query fails; unlike the other helpers it catches every Exception, so a
    * null connection also ends here.
    */
   public ResultSet executeQuery(String sql) {
      ResultSet resultSet = null;

      try {
         resultSet = this.connection.createStatement().executeQuery(sql);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return resultSet;
   }

   public Connection getConnection() {
      return this.connection;
   }

   public String getUserName() {
      return this.userName;
   }

   public String getPassword() {
      return this.password;
   }
}
