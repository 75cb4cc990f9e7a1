/*
 * Connects to a Borland DataStore file over JDBC and also opens the store file directly through
 * the DataStore API. initialize sets the path and creates an empty store. connect first opens the
 * store to read the stored version and OS, then opens the JDBC connection. disconnect closes that
 * connection, then reopens the store without transactions only to shut it down. Each direct store
 * access builds a new DataStore and transaction manager, so no store object is kept between calls.
 */
package com.braderen.common.database;

import com.borland.datastore.DataStore;
import com.borland.datastore.TxManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

public class DataStoreDatabase extends Database {
   public DataStoreDatabase() {
      this.driverClass = "com.borland.datastore.jdbc.DataStoreDriver";
      this.urlPrefix = "jdbc:borland:dslocal:";
   }

   public DataStoreDatabase(String userName, String password) {
      super(userName, password);
      this.driverClass = "com.borland.datastore.jdbc.DataStoreDriver";
      this.urlPrefix = "jdbc:borland:dslocal:";
   }

   @Override
   public void connect() throws ClassNotFoundException, SQLException {
      this.connect(this.userName, this.password);
   }

   @Override
   public void connect(String userName, String password) throws ClassNotFoundException, SQLException {
      // The arguments are stored and then overwritten with fixed credentials, so values passed
      // here or to the constructor never reach the store or the driver.
      this.userName = userName;
      this.password = password;
      this.userName = "PBI";
      this.password = "PBI";
      // This uses databasePath before the driver opens the file, so setLocation or initialize must
      // run first.
      this.loadVersion();
      String url = String.valueOf(this.urlPrefix) + this.databasePath;
      Class.forName(this.driverClass);
      this.connection = DriverManager.getConnection(url, this.userName, this.password);
      connected = true;
   }

   @Override
   public void disconnect() {
      try {
         this.connection.close();
         // If connection is null, the exception is printed and connected stays true.
         this.closeDataStore(this.databasePath);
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
      this.createDataStore();
   }

   @Override
   public void setLocation(String path, String name) {
      this.databasePath = path;
      this.databaseName = name;
      // The .jds extension is added here: path /a/b and name data give /a/b/data.jds.
      this.databasePath = String.valueOf(this.databasePath) + this.fileSeparator + this.databaseName + ".jds";
   }

   @Override
   public boolean exists() {
      File file = new File(this.databasePath);
      return file.exists() ? true : false;
   }

   // Writes a project descriptor (.bdp) and copies the database file into a .jds file beside it
   @Override
   public void create() {
      try {
         File file = new File(this.databasePath);
         String fileName = file.getName();
         // The base name is everything before the last dot; a name with no dot makes substring
         // throw, and the catch below only prints it.
         String baseName = fileName.substring(0, fileName.lastIndexOf("."));
         // For /a/b/data.jds this is /a/data, a folder beside the file's parent directory; the
         // descriptor becomes /a/data.bdp and the copy /a/data/data.jds.
         File projectDir = new File(String.valueOf(new File(file.getParent()).getParent()) + File.separator + baseName);
         projectDir.mkdir();
         File descriptorFile = new File(String.valueOf(projectDir.getParent()) + File.separator + baseName + ".bdp");
         descriptorFile.createNewFile();
         File databaseFile = new File(String.valueOf(projectDir) + File.separator + baseName + ".jds");
         databaseFile.createNewFile();
         HashMap properties = new HashMap();
         properties.put("dbpath", descriptorFile.getParent());
         properties.put("Title", baseName);
         properties.put("AdpPath", descriptorFile.getPath());
         properties.put("DatabasePath", databaseFile.getPath());
         // The descriptor holds a serialized HashMap of four strings, so it must be read back with
         // ObjectInputStream.
         ObjectOutputStream objectOut = new ObjectOutputStream(new FileOutputStream(descriptorFile));
         objectOut.writeObject(properties);
         objectOut.close();
         BufferedInputStream in = new BufferedInputStream(new FileInputStream(this.databasePath));
         BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(databaseFile));
         int count = -1;

         int read;
         // Copies one byte at a time through buffered streams; the streams are closed only if the
         // copy finishes without an exception.
         while((read = in.read()) != -1) {
            out.write(read);
         }

         in.close();
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void createDataStore() {
      DataStore store = this.buildDataStore(this.databasePath);
      store.create();
      store.shutdown();
   }

   private void loadVersion() {
      DataStore store = this.buildDataStore(this.databasePath);
      store.open();

      try {
         // The cast requires VERSION to be stored as a Float; if this read fails, OS is not read
         // either.
         Float storedVersion = (Float)store.readObject("VERSION");
         this.version = storedVersion.toString();
         this.os = (String)store.readObject("OS");
      } catch (Exception e) {
         // Missing entries leave version and os unset
      }

      store.shutdown();
   }

   private DataStore buildDataStore(String fileName) {
      TxManager manager = new TxManager();
      // The transaction log folder sits beside the store file: /a/b/data.jds logs to /a/b/log.
      // mkdir creates only that last folder.
      String logDir = String.valueOf(new File(fileName).getParent()) + this.fileSeparator + "log";
      File logFile = new File(logDir);
      if (!logFile.exists() || !logFile.isDirectory()) {
         logFile.mkdir();
      }

      manager.setALogDir(logDir);
      manager.setBLogDir(logDir);
      manager.setLogBlockSize(1);
      manager.setMaxOpenLogs(2);
      manager.setSoftCommit(true);
      manager.setRecordStatus(false);
      manager.setEnabled(true);
      DataStore store = new DataStore();
      store.setFileName(fileName);
      store.setTxManager(manager);
      store.setUserName(this.userName);
      store.setPassword(this.password);
      return store;
   }

   private void closeDataStore(String fileName) {
      TxManager manager = new TxManager();
      manager.setEnabled(false);
      DataStore store = new DataStore();
      store.setFileName(fileName);
      store.setTxManager(manager);
      store.setUserName(this.userName);
      store.open();
      if (store.isOpen()) {
         store.shutdown();
      }

   }

   @Override
   public void shutdown() {
      this.disconnect();
   }
}
