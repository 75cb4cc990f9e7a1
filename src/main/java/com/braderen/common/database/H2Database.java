/*
 * Connects to an embedded H2 database over JDBC. setLocation or initialize builds a path without
 * an extension, and connect appends H2 settings to it to form the URL. disconnect and shutdown
 * both just close the connection. create writes the same descriptor-and-copy layout as the
 * DataStore class, based on the stored path.
 */
package com.braderen.common.database;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

public class H2Database extends Database {
   public H2Database() {
      this.driverClass = "org.h2.Driver";
      this.urlPrefix = "jdbc:h2:";
   }

   public H2Database(String userName, String password) {
      super(userName, password);
      this.driverClass = "org.h2.Driver";
      this.urlPrefix = "jdbc:h2:";
   }

   @Override
   public void connect() throws ClassNotFoundException, SQLException {
      this.connect(this.userName, this.password);
   }

   @Override
   public void connect(String userName, String password) throws ClassNotFoundException, SQLException {
      this.userName = userName;
      this.password = password;
      // The appended settings LOG=0, LOCK_MODE=0 and UNDO_LOG=0 turn off H2's transaction log,
      // locking and undo log.
      String url = String.valueOf(this.urlPrefix) + this.databasePath + ";LOG=0;LOCK_MODE=0;UNDO_LOG=0";
      Class.forName(this.driverClass);
      this.connection = DriverManager.getConnection(url, this.userName, this.password);
      connected = true;
   }

   @Override
   public void disconnect() {
      try {
         // If connect never ran, connection is null; the exception is printed and connected stays
         // true.
         this.connection.close();
         connected = false;
      } catch (SQLException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public void initialize(String path, String name) {
      // This only records the location; no file is created here.
      this.setLocation(path, name);
   }

   @Override
   public void setLocation(String path, String name) {
      this.databasePath = path;
      this.databaseName = name;
      // No extension is added: path /data and name proj give /data/proj, which is also the path
      // used in the URL.
      this.databasePath = String.valueOf(this.databasePath) + this.fileSeparator + this.databaseName;
   }

   @Override
   public boolean exists() {
      // Checks for the path plus .h2.db, e.g. /data/proj.h2.db.
      File file = new File(String.valueOf(this.databasePath) + ".h2.db");
      return file.exists() ? true : false;
   }

   // Writes a project descriptor (.bdp) and copies the database file into a .jds file beside it
   @Override
   public void create() {
      try {
         File file = new File(this.databasePath);
         String fileName = file.getName();
         // setLocation adds no extension, so a name without a dot makes substring throw here; the
         // exception is only printed and nothing is written.
         String baseName = fileName.substring(0, fileName.lastIndexOf("."));
         File projectDir = new File(String.valueOf(new File(file.getParent()).getParent()) + File.separator + baseName);
         projectDir.mkdir();
         // For databasePath /a/b/c.d this gives descriptor /a/c.bdp, folder /a/c and copy
         // /a/c/c.jds.
         File descriptorFile = new File(String.valueOf(projectDir.getParent()) + File.separator + baseName + ".bdp");
         descriptorFile.createNewFile();
         File databaseFile = new File(String.valueOf(projectDir) + File.separator + baseName + ".jds");
         databaseFile.createNewFile();
         HashMap properties = new HashMap();
         properties.put("dbpath", descriptorFile.getParent());
         properties.put("Title", baseName);
         properties.put("AdpPath", descriptorFile.getPath());
         properties.put("DatabasePath", databaseFile.getPath());
         ObjectOutputStream objectOut = new ObjectOutputStream(new FileOutputStream(descriptorFile));
         objectOut.writeObject(properties);
         objectOut.close();
         // The copy reads databasePath itself, not the .h2.db file that exists checks.
         BufferedInputStream in = new BufferedInputStream(new FileInputStream(this.databasePath));
         BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(databaseFile));
         int count = -1;

         int read;
         while((read = in.read()) != -1) {
            out.write(read);
         }

         in.close();
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public void shutdown() {
      this.disconnect();
   }
}
