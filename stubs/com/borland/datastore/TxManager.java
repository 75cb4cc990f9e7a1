/*
 * Stand-in for Borland JDataStore's TxManager (commercial, not served by any registry): it holds
 * the transaction-log settings that DataStoreDatabase gives a store. The H2 database behind the
 * stand-in keeps its own log, so the settings are only kept.
 */
package com.borland.datastore;

public class TxManager {
   private String aLogDir;
   private String bLogDir;
   private int logBlockSize;
   private int maxOpenLogs;
   private boolean softCommit;
   private boolean recordStatus;
   private boolean enabled;

   public void setALogDir(String dir) {
      this.aLogDir = dir;
   }

   public void setBLogDir(String dir) {
      this.bLogDir = dir;
   }

   public void setLogBlockSize(int size) {
      this.logBlockSize = size;
   }

   public void setMaxOpenLogs(int count) {
      this.maxOpenLogs = count;
   }

   public void setSoftCommit(boolean softCommit) {
      this.softCommit = softCommit;
   }

   public void setRecordStatus(boolean recordStatus) {
      this.recordStatus = recordStatus;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
}
