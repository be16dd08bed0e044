/*
 * Profile table access: clear all rows, insert one row, query all rows. Transacter allows grouped
 * transactions.
 */
package app.storage;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface ProfileStore extends Transacter {
    void clear();
    void insert(long id, long createdAt, String name, String stateJson);
    Query<ProfileEntity> fetchAll();
}
