package core

import platform.CrashReportingBackend
import platform.ErrorBackend

/**
 * Reports errors to the crash-reporting backend, with key/value context that is kept and sent
 * with each later report. Every report is logged as well.
 */
object ErrorReporter {
    private var backend: ErrorBackend = CrashReportingBackend()

    /** This reporter, under the names that callers use. */
    @JvmStatic
    val instance: ErrorReporter get() = this

    @JvmStatic
    val logContext: ErrorReporter get() = this

    @JvmStatic
    fun setBackend(backend: ErrorBackend) {
        this.backend = backend
    }

    @JvmStatic
    fun setKey(key: String, value: Any?) {
        backend.setKey(key, value.toString())
    }

    @JvmStatic
    fun report(e: Throwable) {
        Logger.logError("ErrorReporter.report()", e)
        backend.report(e)
    }

    // the other spellings that callers use
    @JvmStatic fun reportException(e: Throwable) = report(e)
    @JvmStatic fun logException(e: Throwable) = report(e)
    @JvmStatic fun capture(e: Throwable) = report(e)
    @JvmStatic fun setExtra(key: String, value: Any?) = setKey(key, value)
    @JvmStatic fun setContext(key: String, value: Any?) = setKey(key, value)
    @JvmStatic fun setVariable(key: String, value: Any?) = setKey(key, value)
    @JvmStatic fun setFlag(key: String, value: Boolean) = setKey(key, value)
    @JvmStatic fun put(key: String, value: Any?) = setKey(key, value)
    @JvmStatic fun putString(key: String, value: String?) = setKey(key, value)
    @JvmStatic fun putInt(key: String, value: Int) = setKey(key, value)
    @JvmStatic fun putBoolean(key: String, value: Boolean) = setKey(key, value)
    @JvmStatic fun putExtra(key: String, value: Any?) = setKey(key, value)
    @JvmStatic fun addInfo(key: String, value: Any?) = setKey(key, value)
}
