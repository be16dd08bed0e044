/*
 * Stores sync data by id and returns all rows as LandscapeEntity.
 */
package app.storage;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface SyncStore extends Transacter {
    void put(String id, String data);
    Query<LandscapeEntity> fetchAll();
}
