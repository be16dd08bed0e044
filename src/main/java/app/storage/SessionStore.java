/*
 * Session table access: clear all rows, insert one row, query all rows. Transacter allows grouped
 * transactions.
 */
package app.storage;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface SessionStore extends Transacter {
    void clear();
    void insert(long id, String name, long timestamp, long value, long flag, String payload);
    Query<SessionEntity> fetchAll();
}
