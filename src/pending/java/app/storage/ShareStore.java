package app.storage;

import app.callbacks.a_2;
import app.callbacks.e_2;

/**
 * Share records are keyed by id. Put, fetch and delete all use that same id.
 */
public interface ShareStore extends e_2 {
    /** Persists a share record. */
    void put(String id, String payload);

    /** Returns all persisted share records. */
    a_2<ShareEntity> fetchAll();

    /** Removes a share record by id. */
    void delete(String id);
}
