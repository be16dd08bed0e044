package app.storage;

import app.callbacks.a_2;
import app.callbacks.e_2;

public interface ProfileStore extends e_2 {
    /**
     * clear empties the store. insert adds one profile, with its state held as a JSON string.
     */
    void clear();
    void insert(long id, long createdAt, String name, String stateJson);
    a_2<ProfileEntity> fetchAll();
}
