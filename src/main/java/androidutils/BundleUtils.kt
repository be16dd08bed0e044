package androidutils

import android.os.Bundle

object BundleUtils {
    /** A bundle of the map's strings, booleans and ints. */
    fun fromMap(map: Map<String, Any?>): Bundle = Bundle().apply {
        for ((key, value) in map) {
            // Any other type goes in as its string, and a null value as a null string.
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                else -> putString(key, value?.toString())
            }
        }
    }
}
