package app.database;

import app.callbacks.TransactionHub;

import g4.l_2;

import java.io.Closeable;

import w3.v_2;

/**
 * A closeable connection that runs queries, each with an optional binder for arguments, and hands
 * out transactions.
 */
public interface DbConnection extends Closeable {
   void execute(Integer identifier, String query, int argCount, l_2<? super DbResult, v_2> binder);

   DbQuery executeQuery(Integer identifier, String query, int argCount, l_2<? super DbResult, v_2> binder);

   TransactionHub.Transaction beginTransaction();

   TransactionHub.Transaction currentTransaction();

   interface ConnectionListener {
      void onOpen(DbConnection connection);

      void onProgress(DbConnection connection, int start, int end);

      int getStatus();
   }

   /**
    * Static helpers that fill in default arguments for the execute calls.
    */
   final class DbConnectionDefaults {
      // Bit 8 of the mask means the caller left the binder at its default (null)
      public static void execute$default(DbConnection connection, Integer identifier, String query, int argCount, l_2 binder, int mask, Object handler) {
         if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: execute");
         } else {
            if ((mask & 8) != 0) {
               binder = null;
            }

            connection.execute(identifier, query, argCount, binder);
         }
      }

      /**
       * Same mask rule as execute$default: bit 8 resets the binder to null before the call.
       */
      public static DbQuery executeQuery$default(DbConnection connection, Integer identifier, String query, int argCount, l_2 binder, int mask, Object handler) {
         if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: executeQuery");
         } else {
            if ((mask & 8) != 0) {
               binder = null;
            }

            return connection.executeQuery(identifier, query, argCount, binder);
         }
      }
   }
}
