package app.database;

import g4.l_2;

import w3.v_2;

/**
 * Holds a count and a callback that takes the connection, both exposed only through getters.
 */
public final class DbRequest {
   private int count;
   private l_2<DbConnection, v_2> callback;

   public final int getCount() {
      return this.count;
   }

   public final l_2<DbConnection, v_2> getCallback() {
      return this.callback;
   }
}
