/*
 * Pairs a count with a callback that takes a DbConnection; the class exposes both through getters
 * only.
 */
package app.database;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class DbRequest {
   private int count;
   private Function1<DbConnection, Unit> callback;

   public final int getCount() {
      return this.count;
   }

   public final Function1<DbConnection, Unit> getCallback() {
      return this.callback;
   }
}
