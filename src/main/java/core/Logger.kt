package core

import android.util.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The program's log. Each message goes to android.util.Log and is emitted on the log signal as a
 * [MessageEvent]. Debug messages are written only while [debugEnabled]; [report] also goes to the
 * [ErrorReporter] while [reportEnabled].
 */
object Logger {
    /**
     * The tag for messages given without one.
     */
    private const val TAG = "yo"

    /** A logged message, as the log signal carries it. */
    class MessageEvent(val tag: String, val text: String) : Event("message")

    private val logSignal = Signal<MessageEvent>(true)

    /** Checked by callers before logging what is costly to build. */
    @JvmField
    var enabled = true

    @JvmField
    var debugEnabled = false

    @JvmField
    var reportEnabled = true

    /** Whether the log may be uploaded with a report; nothing uploads it here. */
    @JvmField
    var uploadEnabled = true

    /** Animation time scale for debugging: time-driven animations divide their time by it. */
    @JvmField
    var timeScale = 1f

    /** Animation speed for debugging: frame-driven animations divide their frame delay by it. */
    @JvmField
    var timeSpeed = 1f

    @JvmStatic
    fun getLogSignal(): Signal<MessageEvent> = logSignal

    @JvmStatic
    fun log(message: String) = write(Log.DEBUG, TAG, message)

    @JvmStatic
    fun log(tag: String, message: String) = write(Log.DEBUG, tag, message)

    /**
     * The message is formatted even when nothing listens; a format that does not match its
     * arguments throws here.
     */
    @JvmStatic
    fun logFormat(tag: String, format: String, vararg args: Any?) = write(Log.DEBUG, tag, String.format(format, *args))

    @JvmStatic
    fun logStart(message: String) = write(Log.DEBUG, TAG, "start: $message")

    @JvmStatic
    fun trace(message: String) = write(Log.VERBOSE, TAG, message)

    @JvmStatic
    fun verbose(tag: String, format: String, vararg args: Any?) = write(Log.VERBOSE, tag, String.format(format, *args))

    @JvmStatic
    fun debug(message: String) {
        // Checked before write, so a debug message that is off is neither logged nor dispatched.
        if (debugEnabled) write(Log.DEBUG, TAG, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        if (debugEnabled) write(Log.DEBUG, tag, message)
    }

    @JvmStatic
    fun info(message: String) = write(Log.INFO, TAG, message)

    @JvmStatic
    fun info(tag: String, message: String) = write(Log.INFO, tag, message)

    @JvmStatic
    fun infoFormat(tag: String, format: String, vararg args: Any?) = write(Log.INFO, tag, String.format(format, *args))

    @JvmStatic
    fun warn(message: String) = write(Log.WARN, TAG, message)

    @JvmStatic
    fun error(message: String) = write(Log.ERROR, TAG, message)

    @JvmStatic
    fun error(e: Throwable) = write(Log.ERROR, TAG, Log.getStackTraceString(e))

    /**
     * With a null throwable only the message is written, with no trailing newline.
     */
    @JvmStatic
    fun logError(message: String, e: Throwable?) = write(Log.ERROR, TAG, message + if (e != null) "\n" + Log.getStackTraceString(e) else "")

    /** Logs a problem and, while [reportEnabled], reports it. */
    @JvmStatic
    fun report(title: String, details: String) {
        // Written as a warning whether or not reporting is on.
        write(Log.WARN, TAG, "$title: $details")
        if (reportEnabled) {
            // Set before the report, so the details are sent with this report and stay on later
            // ones; the title becomes the exception's message.
            ErrorReporter.setKey("details", details)
            ErrorReporter.report(IllegalStateException(title))
        }
    }

    private fun write(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
        // Listeners get every message whatever its priority, since MessageEvent carries only the
        // tag and the text.
        logSignal.dispatch(MessageEvent(tag, message))
    }
}
