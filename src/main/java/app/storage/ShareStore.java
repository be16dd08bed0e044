package app.storage;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

/**
 * Share records are keyed by id. Put, fetch and delete all use that same id.
 */
public interface ShareStore extends Transacter {
    /** Persists a share record. */
    void put(String id, String payload);

    /** Returns all persisted share records. */
    Query<ShareEntity> fetchAll();

    /** Removes a share record by id. */
    void delete(String id);
}
