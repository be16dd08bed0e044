package app.storage;

import app.callbacks.e_2;
import app.callbacks.a_2;

public interface SettingsStore extends e_2 {
    /**
     * Stores a string value by key. get returns matching entities through the callback type.
     */
    void put(String key, String value);
    a_2<SettingEntity> get(String key);
}
