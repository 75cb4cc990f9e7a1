/*
 * Connects to an HSQLDB database and coordinates use of each URL through the options object and
 * the connection queue. connect waits until the URL is no longer in use, then opens it, registers
 * the connection and queues it. disconnect takes the oldest queued connection and releases it.
 * shutdown closes the current connection and waits until options report no active entries.
 */
package com.braderen.common.database;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

public class HsqldbDatabase extends Database {
   public HsqldbDatabase() {
      this.driverClass = "org.hsqldb.jdbcDriver";
      this.urlPrefix = "jdbc:hsqldb:";
   }

   protected HsqldbDatabase(String userName, String password) {
      super(userName, password);
      this.driverClass = "org.hsqldb.jdbcDriver";
      this.urlPrefix = "jdbc:hsqldb:";
   }

   @Override
   public void connect() {
      this.connect(this.userName, this.password);
   }

   @Override
   public void connect(String userName, String password) {
      try {
         this.userName = userName;
         this.password = password;
         String url = String.valueOf(this.urlPrefix) + this.databasePath;
         // Polls under this object's monitor and rechecks at least every two seconds; wait
         // releases the monitor while it sleeps.
         synchronized(this) {
            int waits = 0;

            // Wait until the URL is no longer in use before opening it
            for(boolean inUse = this.options.isInUse(url); inUse; inUse = this.options.isInUse(url)) {
               this.wait(2000L);
            }
         }

         Class.forName(this.driverClass);
         this.connection = DriverManager.getConnection(url, this.userName, this.password);
         this.options.register(url, this.connection);
         connected = true;
         // Each connect queues one connection; disconnect takes one per call and blocks while the
         // queue is empty.
         this.queue.put(this.connection);
      } catch (Throwable thrown) {
         // Checked failures such as SQLException or ClassNotFoundException pass through unwrapped,
         // although this method declares none.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public void create() {
   }

   @Override
   public boolean exists() {
      File file = new File(String.valueOf(this.databasePath) + ".script");
      return file.exists() ? true : false;
   }

   @Override
   public void disconnect() {
      try {
         this.options.release(this.queue.take());
         connected = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public synchronized void shutdown() {
      try {
         // Only the latest connection is closed here; the loop then waits in two-second steps
         // until options.getActive() is empty.
         this.connection.close();

         for(int size = this.options.getActive().size(); size > 0; size = this.options.getActive().size()) {
            this.wait(2000L);
         }

         connected = false;
      } catch (SQLException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public void initialize(String path, String name) {
      this.setLocation(path, name);
   }

   @Override
   public void setLocation(String path, String name) {
      this.databasePath = path;
      this.databaseName = name;
      this.databasePath = String.valueOf(this.databasePath) + this.fileSeparator + this.databaseName;
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The generic cast is erased at runtime, so the original throwable is thrown as it is; the
      // return type only lets callers write throw.
      throw (T) thrown;
   }
}
