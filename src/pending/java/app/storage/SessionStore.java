package app.storage;

import app.callbacks.a_2;
import app.callbacks.e_2;

public interface SessionStore extends e_2 {
    void clear();
    /**
     * Inserts one session row. clear removes all rows, and fetchAll reads them back.
     */
    void insert(long id, String name, long timestamp, long value, long flag, String payload);
    a_2<SessionEntity> fetchAll();
}
