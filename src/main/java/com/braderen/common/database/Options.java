package com.braderen.common.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the open connections of a database: a URL is in use while a connection to it is
 * registered and not yet released.
 */
public class Options {
   private Map active = new HashMap();

   public synchronized void register(String url, Object connection) {
      this.active.put(connection, url);
   }

   public synchronized boolean isInUse(String url) {
      return this.active.containsValue(url);
   }

   public synchronized void release(Object connection) {
      this.active.remove(connection);
      this.notifyAll();
   }

   public synchronized Collection getActive() {
      return new ArrayList(this.active.keySet());
   }
}
