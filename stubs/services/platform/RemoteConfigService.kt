package platform

import android.content.res.Resources
import org.xmlpull.v1.XmlPullParser
import rs.lib.mp.task.Task

/**
 * Stand-in for the remote-config service, which can't be had here: it answers the defaults that
 * the app gives, read from its defaults XML (defaultsMap/entry/key, value); a key without a
 * default gives "", false or 0. A fetch finishes at once with no new values.
 */
class RemoteConfigService : RemoteConfigManager {
    private val values = HashMap<String, String>()

    override fun setActive(active: Boolean) {
    }

    override fun loadDefaults(resources: Resources, xmlRes: Int): Task = object : Task() {
        override fun doRun() {
            val parser = resources.getXml(xmlRes)
            var key: String? = null
            var tag: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> tag = parser.name
                    XmlPullParser.END_TAG -> tag = null
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text.trim()
                        "value" -> key?.let { values[it] = parser.text.trim() }
                    }
                }
            }
            parser.close()
        }
    }

    override fun fetch(): Task = Task()

    override fun getString(key: String): String = values[key] ?: ""

    override fun getBoolean(key: String): Boolean = values[key]?.toBoolean() ?: false

    override fun getLong(key: String): Long = values[key]?.toLongOrNull() ?: 0L
}
