/*
 * Checks that options and settings survive a write to a JSON file and a later read. The options
 * test loads YoOptions through OptionsLoadTask and changes general and unit-system values. It then
 * waits for the save task that the options launch on their own, resets them with readJson(null)
 * and loads the same file again. The settings test writes two keys and reads them back with a
 * second Settings on the same path.
 */
package yo.lib.mp.model

import android.os.Looper
import core.AppContext
import options.YoOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task
import java.io.File
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.OptionsLoadTask
import yo.lib.mp.model.options.UnitSystemOptions

@RunWith(RobolectricTestRunner::class)
class OptionsPersistenceTest {
    /**
     * Pumps the Robolectric main looper every 5 ms until done() holds or 5 s pass. It does not
     * fail on timeout, so the caller's own assertion catches a task that never finished.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun load(path: String): YoOptions {
        val options = YoOptions(path)
        YoModel.options = options
        val task: Task = OptionsLoadTask(options)
        task.start()
        idleUntil { task.isFinished }
        assertTrue(task.isSuccess)
        return options
    }

    @Test
    fun optionsWrittenAreReadBackIntoAFreshModel() {
        AppContext.init(RuntimeEnvironment.getApplication())
        val path = File(RuntimeEnvironment.getApplication().filesDir, "options.json").path
        val options = load(path)
        GeneralOptions.markFeatureSeen("reportWeatherButton")
        GeneralOptions.setGmtCorrectionMinutes(30)
        UnitSystemOptions.systemId = "us"
        var saved = false
        // No save is called here: the option changes above launch a save task, and saved turns
        // true when that task finishes.
        options.onSaveTaskLaunch.add { e -> e.task.onFinishSignal.add { saved = true } }
        idleUntil { saved }
        assertTrue(File(path).exists())

        // readJson(null) puts the nodes back to their defaults, as the two asserts show, so the
        // second load is the only source of the values checked at the end.
        options.readJson(null)
        assertFalse("the nodes are back at their defaults", GeneralOptions.wasFeatureSeen("reportWeatherButton"))
        assertEquals("metric", UnitSystemOptions.systemId)

        load(path)
        assertTrue(GeneralOptions.wasFeatureSeen("reportWeatherButton"))
        assertEquals(30, GeneralOptions.getGmtCorrectionMinutes())
        assertEquals("us", UnitSystemOptions.systemId)
    }

    @Test
    fun settingsWrittenAreReadBack() {
        AppContext.init(RuntimeEnvironment.getApplication())
        val path = File(RuntimeEnvironment.getApplication().filesDir, "settings.json").path
        val settings = Settings(path)
        settings.setLong("launchCount", 7)
        settings.setString("clientId", "abc")
        idleUntil { File(path).exists() }
        val fresh = Settings(path)
        fresh.load()
        assertEquals(7L, fresh.getLong("launchCount", 0))
        assertEquals("abc", fresh.readString("clientId"))
        assertEquals("", fresh.readString("missing"))
    }
}
