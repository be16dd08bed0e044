/*
 * Defines the contract for running SQLDelight statements and queries against a database and
 * opening transactions, plus a listener for open, progress and status. Callers pass a statement
 * identifier, the SQL text, the argument count and a binder that fills the prepared statement. The
 * nested defaults class is the static entry that Kotlin callers reach when they leave the binder
 * argument out. It forwards to the connection's own methods.
 */
package app.database;

import com.squareup.sqldelight.Transacter;
import com.squareup.sqldelight.db.SqlCursor;
import com.squareup.sqldelight.db.SqlPreparedStatement;

import kotlin.jvm.functions.Function1;

import java.io.Closeable;

import kotlin.Unit;

public interface DbConnection extends Closeable {
   void execute(Integer identifier, String query, int argCount, Function1<? super SqlPreparedStatement, Unit> binder);

   SqlCursor executeQuery(Integer identifier, String query, int argCount, Function1<? super SqlPreparedStatement, Unit> binder);

   Transacter.Transaction beginTransaction();

   Transacter.Transaction currentTransaction();

   interface ConnectionListener {
      void onOpen(DbConnection connection);

      void onProgress(DbConnection connection, int start, int end);

      int getStatus();
   }

   /**
    * Holds static helpers that follow Kotlin's default-argument convention: mask bits 1, 2, 4 and
    * 8 mark the first to fourth parameters, so 8 is the binder.
    */
   final class DbConnectionDefaults {
      // Bit 8 of the mask means the caller left the binder at its default (null)
      public static void execute$default(DbConnection connection, Integer identifier, String query, int argCount, Function1 binder, int mask, Object handler) {
         // A non-null handler marks a super call, which this helper cannot serve, so it throws
         // instead of forwarding.
         if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: execute");
         } else {
            // When the binder bit is set, any binder value passed in is discarded and null is
            // forwarded. For example, a mask of 8 always forwards null.
            if ((mask & 8) != 0) {
               binder = null;
            }

            connection.execute(identifier, query, argCount, binder);
         }
      }

      public static SqlCursor executeQuery$default(DbConnection connection, Integer identifier, String query, int argCount, Function1 binder, int mask, Object handler) {
         if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: executeQuery");
         } else {
            // The same defaulting rule as in execute: bit 8 replaces the binder with null before
            // the query runs.
            if ((mask & 8) != 0) {
               binder = null;
            }

            return connection.executeQuery(identifier, query, argCount, binder);
         }
      }
   }
}
