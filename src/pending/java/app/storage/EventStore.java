package app.storage;

import app.callbacks.a_2;
import app.callbacks.e_2;

public interface EventStore extends e_2 {
    void delete(String id);
    /**
     * Takes the record's fields positionally. relation is boxed and may be null, while every other
     * numeric field is primitive.
     */
    void insertRecord(String id, long timestamp, long duration, long startTimestamp, long endTimestamp,
        Long relation, String peerId, String data, long flags, long reserved, long padding,
        long eventType, String actionId, String category, String label, long value, long createdAt);

    a_2<EventEntity> fetchAll();
}
