package platform

import android.content.res.Resources
import rs.lib.mp.task.Task

/** The remote-config service: values by key, with defaults the app gives in an XML resource. */
interface RemoteConfigManager {
    /** While not active, only the defaults are answered. */
    fun setActive(active: Boolean)

    /** A task that reads the defaults from the XML resource (Firebase's defaults format). */
    fun loadDefaults(resources: Resources, xmlRes: Int): Task

    /** A task that fetches the values from the service; they are answered once active. */
    fun fetch(): Task

    /**
     * The getters answer defaults until setActive(true) and a finished fetch.
     */
    fun getString(key: String): String

    fun getBoolean(key: String): Boolean

    fun getLong(key: String): Long
}
