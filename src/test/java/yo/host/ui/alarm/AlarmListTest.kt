/*
 * Drives the alarm clock's screens under Robolectric with the app's own application class.
 * AlarmListActivity is built and waited on until its adapter fills, and rows are inflated through
 * the adapter and clicked. The shadow AlarmManager, NotificationManager and MediaPlayer are then
 * read back to see what was scheduled, posted and played. setUp resets the launch count before
 * each test. The ringtone test registers DeviceRingtones under the "media" authority before the
 * list starts, and the last test calls AlarmUtils directly against the shadow's exact-alarm
 * permission switch.
 */
package yo.host.ui.alarm

import app.host.AppTestBase
import alarm.Alarms
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import app.util.AlarmUtils
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.host.YoApplication
import yo.lib.mp.model.options.GeneralSettings

/** The alarm clock: its list, the scheduling of its alarms, its ringtone picker, AlarmUtils' rules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class AlarmListTest : AppTestBase() {
    /**
     * Computed on each access rather than stored, so every read sees the current test's
     * application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * peekNextScheduledAlarm on this shadow returns null when nothing is scheduled, which is how
     * the tests check that an alarm was cancelled.
     */
    private val alarmManager: ShadowAlarmManager get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        // a fresh install: the launch that opens the list is the first
        GeneralSettings.launchCount = 0
    }

    /**
     * Null when the activity has no view with this id; the waits below count a missing list as an
     * empty one.
     */
    private fun list(activity: Activity): ListView? = activity.findViewById(R.id.alarms_list_view)

    /**
     * setup() creates, starts and resumes the activity, and the wait then lasts until the adapter
     * holds at least one row, since rows can arrive after setup returns.
     */
    private fun startList(): AlarmListActivity {
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        idleUntil { (list(activity)?.adapter?.count ?: 0) > 0 }
        return activity
    }

    /**
     * Asks the adapter for a fresh view of row i with nothing to recycle, so the view reflects the
     * adapter's current data even if the ListView has not redrawn.
     */
    private fun row(activity: Activity, i: Int): View {
        val list = list(activity)!!
        return list.adapter.getView(i, null, list)
    }

    /** The next weekday's 08:00 after [now]. */
    private fun nextWeekdayEight(now: Long): Long {
        // Moves to 08:00:00.000 of the same calendar day in the default time zone.
        val c = Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // At or past 08:00 the next day is taken: now = Monday 09:30 gives Tuesday 08:00, while
        // Monday 07:00 gives Monday 08:00.
        if (c.timeInMillis <= now) c.add(Calendar.DAY_OF_YEAR, 1)
        // Skips Saturday and Sunday, so a Friday 09:00 now gives Monday 08:00, matching the
        // default alarm's Mon to Fri days.
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) c.add(Calendar.DAY_OF_YEAR, 1)
        return c.timeInMillis
    }

    @Test
    fun theListOpensWithTheDefaultAlarmAtEightOffOnTheFirstLaunch() {
        // The controller is kept, unlike in startList, because recreate is called on it later.
        val controller = Robolectric.buildActivity(AlarmListActivity::class.java).setup()
        idleUntil { (list(controller.get())?.adapter?.count ?: 0) > 0 }
        val activity = controller.get()
        assertEquals("YoWindow Alarm Clock", activity.title.toString())
        assertEquals(1, list(activity)!!.adapter.count)
        val row = row(activity, 0)
        assertEquals("8:00 AM", row.findViewById<TextView>(R.id.alarm_time).text.toString())
        assertEquals("Mon, Tue, Wed, Thu, Fri", row.findViewById<TextView>(R.id.alarm_days).text.toString())
        assertEquals("YoWindow", row.findViewById<TextView>(R.id.alarm_ringtone).text.toString())
        assertFalse("off", row.findViewById<CompoundButton>(R.id.alarm_switch).isChecked)
        assertNull("nothing to ring", alarmManager.peekNextScheduledAlarm())

        // recreate replaces the activity, so controller.get() is read again afterwards instead of
        // reusing the old instance.
        controller.recreate()
        idleUntil { (list(controller.get())?.adapter?.count ?: 0) > 0 }
        assertEquals("opened again, the list keeps its one alarm", 1, list(controller.get())!!.adapter.count)
    }

    /**
     * Follows one alarm through its life. Switching it on schedules a broadcast to
     * AlarmStateManager, and firing that starts AlarmService, which posts a notification and plays
     * the ringtone. The notification's single action stops both, and switching it off leaves
     * nothing scheduled.
     */
    @Test
    fun anAlarmSwitchedOnIsScheduledRingsWithANotificationWhoseActionStopsItAndOffIsCancelled() {
        val activity = startList()
        row(activity, 0).findViewById<CompoundButton>(R.id.alarm_switch).performClick()
        val scheduled = alarmManager.peekNextScheduledAlarm()
        assertNotNull("switched on, the alarm is scheduled", scheduled)
        assertEquals(nextWeekdayEight(System.currentTimeMillis()), scheduled!!.triggerAtMs)
        // The PendingIntent's saved intent shows the broadcast targets AlarmStateManager, the
        // receiver that fireAlarm delivers to below.
        assertEquals(AlarmStateManager::class.java.name, shadowOf(scheduled.operation).savedIntent.component!!.className)

        // the alarm fires: it rings in AlarmService, shown by its notification, and the next weekday's is scheduled
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects the shadow of every MediaPlayer the app creates, so the ringtone player's state
        // can be read without reaching into the service.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Gives every data source a 1000 ms duration and no preparation delay, so preparing
        // succeeds for whatever ringtone URI the service sets.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        alarmManager.fireAlarm(scheduled)
        // Robolectric records a started service instead of running it, so the test waits for the
        // record and then builds AlarmService itself from the recorded intent.
        idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null }
        val ring = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AlarmService::class.java.name, ring.component!!.className)
        // create followed by startCommand with start id 1 runs the service as for its first start.
        val service = Robolectric.buildService(AlarmService::class.java, ring).create().startCommand(0, 1)
        idleUntil { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        // single() fails if more than one notification was posted, so the ringing must post
        // exactly one.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("alarms", notification.channelId)
        assertEquals("8:00 AM", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("the ringtone plays", ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(AlarmListActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // its one action stops the ringing
        service.withIntent(shadowOf(notification.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        // The action's saved intent was replayed into the same service instance as start id 2; the
        // service must stop itself and release its player, whose shadow then reports END.
        assertTrue("the service stops", shadowOf(service.get()).isStoppedBySelf)
        assertEquals("the player stops", ShadowMediaPlayer.State.END, players.single().state)

        // A second click toggles the same switch back off, which must cancel the pending alarm.
        row(activity, 0).findViewById<CompoundButton>(R.id.alarm_switch).performClick()
        assertNull("switched off, the alarm is cancelled", alarmManager.peekNextScheduledAlarm())
    }

    /**
     * Opens the picker from the alarm row's ringtone field and checks the dialog's items and
     * initial check. It then taps Chimes to hear it, confirms, and feeds the result back to the
     * list, which must store the Chimes URI on the alarm.
     */
    @Test
    fun theRingtonePickerListsTheRingtonesPlaysTheTappedOneAndReturnsThePickedOne() {
        // Registered before the list starts, so every media query made during the test reaches
        // DeviceRingtones.
        Robolectric.setupContentProvider(DeviceRingtones::class.java, "media")
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val list = startList()
        row(list, 0).findViewById<View>(R.id.alarm_ringtone).performClick()
        // Robolectric records the row's request for a result; the same intent is used both to
        // build the picker and later to return its result to the list.
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(RingtonePickerActivity::class.java.name, request.intent.component!!.className)

        val picker = Robolectric.buildActivity(RingtonePickerActivity::class.java, request.intent).setup().get()
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView
        // Silence and the alarm's default ringtone come before the two device rows, so device
        // ringtones start at position 2 and Chimes sits at 3.
        assertEquals(listOf("Silence", "YoWindow", "Bells", "Chimes"), (0 until items.adapter.count).map { items.adapter.getItem(it).toString() })
        assertEquals("the alarm's own ringtone is checked", 1, items.checkedItemPosition)

        // Clicks position 3 with no view, as a tap on Chimes would; the idle lets the picker's
        // click handling run and start the preview.
        items.performItemClick(null, 3, 3)
        shadowOf(Looper.getMainLooper()).idle()
        // The URI built from the provider's internal audio path and the _id 12 that
        // DeviceRingtones gives Chimes.
        val chimes = Uri.parse("content://media/internal/audio/media/12")
        // The newest player is the one created for the tap.
        val playing = players.last()
        assertEquals(DataSource.toDataSource(context, chimes), playing.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.state)

        // The positive button confirms the checked item; the picker must finish with RESULT_OK and
        // the picked URI under RingtoneManager's extra.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertEquals(chimes, result.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI))

        // the list keeps the picked ringtone for its alarm
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, result)
        // Reads the alarm from storage rather than from a row view, so the check covers what was
        // persisted; single() also confirms no alarm was added.
        val alarm = Alarms.getAlarms(context, null, null).single()
        assertEquals(chimes.toString(), alarm.ringtone)
    }

    /**
     * Toggles the shadow's exact-alarm permission to cover both paths. With permission,
     * setExactAlarm schedules an exact alarm that may fire while idle. Without it,
     * setExactAlarmWhileIdle gets a heuristic window that is still allowed while idle.
     */
    @Test
    fun alarmUtilsSchedulesExactWhenAllowedAndInexactWhileIdleOtherwise() {
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; both calls use this same
        // PendingIntent.
        val intent = android.app.PendingIntent.getBroadcast(context, 0, Intent(context, AlarmStateManager::class.java), android.app.PendingIntent.FLAG_IMMUTABLE)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(AlarmUtils.isExactAlarmAllowed(context))
        AlarmUtils.setExactAlarm(context, 1000L, intent)
        var scheduled = alarmManager.peekNextScheduledAlarm()!!
        assertEquals("exact", ShadowAlarmManager.WINDOW_EXACT, scheduled.windowLengthMs)
        assertTrue("even in Doze", scheduled.isAllowWhileIdle)

        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(AlarmUtils.isExactAlarmAllowed(context))
        AlarmUtils.setExactAlarmWhileIdle(context, 2000L, intent)
        scheduled = alarmManager.peekNextScheduledAlarm()!!
        assertEquals(2000L, scheduled.triggerAtMs)
        assertEquals("from API 31 inexact, needing no permission", ShadowAlarmManager.WINDOW_HEURISTIC, scheduled.windowLengthMs)
        assertTrue(scheduled.isAllowWhileIdle)
    }

    /** The device's ringtones, as its media store answers RingtoneManager. */
    class DeviceRingtones : ContentProvider() {
        override fun onCreate(): Boolean = true
        /**
         * Answers with a MatrixCursor shaped by the requested projection, or by _id and title when
         * none is given; URIs outside the internal audio table get an empty cursor, so no external
         * ringtones are listed.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val columns = projection ?: arrayOf("_id", "title")
            val cursor = MatrixCursor(columns)
            if (!uri.toString().startsWith("content://media/internal/audio/media")) return cursor
            for ((id, title) in listOf(11L to "Bells", 12L to "Chimes")) {
                // Each requested column is filled per row: _id and title come from the pair, a
                // column written as a double-quoted literal returns its text without the quotes,
                // and any other column is null.
                cursor.addRow(columns.map {
                    when {
                        it == "_id" -> id
                        it == "title" -> title
                        it.startsWith("\"") -> it.trim('"')
                        else -> null
                    }
                }.toTypedArray())
            }
            return cursor
        }
        /**
         * Inserts, deletes and updates do nothing, so the ringtone set stays the two fixed rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0
    }
}
