/*
 * A first-in, first-out queue: take blocks on the object's monitor until put adds an item.
 */
package com.braderen.common.database;

import java.util.Vector;

public class BlockingQueue {
   private Vector items = new Vector();

   public synchronized void put(Object item) {
      this.items.add(item);
      this.notify();
   }

   public synchronized Object take() {
      while(this.items.size() == 0) {
         try {
            // An interrupt is printed and the loop goes back to waiting.
            this.wait();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      Object item = this.items.elementAt(0);
      this.items.removeElementAt(0);
      return item;
   }
}
