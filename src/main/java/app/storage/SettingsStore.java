/*
 * Key-value settings access: put writes a value, and get returns a query for that key.
 */
package app.storage;

import com.squareup.sqldelight.Transacter;
import com.squareup.sqldelight.Query;

public interface SettingsStore extends Transacter {
    void put(String key, String value);
    Query<SettingEntity> get(String key);
}
