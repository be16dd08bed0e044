/*
 * Reads stored preference values by key as a string, long or boolean.
 */
package app.util;

public interface PrefsReader {
    String getString(String key);

    long getLong(String key);

    boolean getBoolean(String key);
}
