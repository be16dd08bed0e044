package app.storage;

import app.callbacks.a_2;
import app.callbacks.e_2;

public interface SyncStore extends e_2 {
    /**
     * Stores data under an id. fetchAll returns the stored entities through the callback type.
     */
    void put(String id, String data);
    a_2<LandscapeEntity> fetchAll();
}
