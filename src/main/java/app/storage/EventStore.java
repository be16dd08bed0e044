/*
 * Event table access with a many-column insert, delete by id and a query over all rows. Transacter
 * lets callers group these calls in one transaction. The nullable relation is typed Long.
 */
package app.storage;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface EventStore extends Transacter {
    void delete(String id);
    void insertRecord(String id, long timestamp, long duration, long startTimestamp, long endTimestamp,
        Long relation, String peerId, String data, long flags, long reserved, long padding,
        long eventType, String actionId, String category, String label, long value, long createdAt);

    Query<EventEntity> fetchAll();
}
