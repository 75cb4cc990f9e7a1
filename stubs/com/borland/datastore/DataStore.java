/*
 * Stand-in for Borland JDataStore's DataStore (commercial, not served by any registry). The store
 * named <name>.jds is a folder: the JDBC stand-in (jdbc.DataStoreDriver) keeps the tables in an
 * H2 database inside it, and each stored object is a serialized file <key>.obj beside it.
 */
package com.borland.datastore;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class DataStore {
   private String fileName;
   private TxManager txManager;
   private String userName;
   private String password;
   private boolean open = false;

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public void setTxManager(TxManager txManager) {
      this.txManager = txManager;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   /** Creates the store's folder. */
   public void create() {
      new File(this.fileName).mkdirs();
      this.open = true;
   }

   /** Opens the store when its folder exists. */
   public void open() {
      this.open = new File(this.fileName).isDirectory();
   }

   public boolean isOpen() {
      return this.open;
   }

   public void shutdown() {
      this.open = false;
   }

   /** Reads the object stored under key, or null when the store holds none. */
   public Object readObject(String key) throws Exception {
      File file = new File(this.fileName, key + ".obj");
      if (!this.open || !file.exists()) {
         return null;
      }
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
      try {
         return in.readObject();
      } finally {
         in.close();
      }
   }
}
