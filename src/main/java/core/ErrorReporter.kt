package core

import platform.CrashReportingBackend
import platform.ErrorBackend

/**
 * Reports errors to the crash-reporting backend, with key/value context that is kept and sent
 * with each later report. Every report is logged as well.
 */
object ErrorReporter {
    /**
     * Replaced for all later reports; setKey and report go to whichever backend is set at the time
     * of the call.
     */
    private var backend: ErrorBackend = CrashReportingBackend()

    @JvmStatic
    fun setBackend(backend: ErrorBackend) {
        this.backend = backend
    }

    @JvmStatic
    fun setKey(key: String, value: Any?) {
        // A null value is sent as the text "null".
        backend.setKey(key, value.toString())
    }

    @JvmStatic
    fun report(e: Throwable) {
        // Logged before the backend is called, so the error is in the log even if reporting
        // throws.
        Logger.logError("ErrorReporter.report()", e)
        backend.report(e)
    }
}
