package platform

import android.util.Log

/**
 * Stand-in for the crash-reporting service, which can't be had here. It keeps the custom keys and
 * writes each report, with the keys in force, to android.util.Log under the tag "crash-report";
 * [reports] holds what was reported.
 */
class CrashReportingBackend : ErrorBackend {
    private val keys = LinkedHashMap<String, String>()

    /** The reports so far: the error's text and the keys in force when it was reported. */
    val reports = ArrayList<String>()

    @Synchronized
    override fun setKey(key: String, value: String) {
        keys[key] = value
    }

    @Synchronized
    override fun report(e: Throwable) {
        val text = "$e, keys=$keys"
        reports.add(text)
        Log.w("crash-report", text, e)
    }
}
