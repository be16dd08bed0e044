/*
 * Loads the airport landscape through LandscapeTestBase and finds its DowntownPart by a
 * depth-first search of the part tree. The town is then exercised through the stage with a
 * down-and-up touch on the neon sign, and through the windows lit at chosen hours. The host mode
 * is set on the context before loading. Mode 1 opens a view intent on a tap, while mode 4 opens
 * nothing. Time is set on the model's moment in GMT and applied before the visible windows are
 * counted.
 */
package downtown

import android.content.Intent
import app.landscape.LandscapeTestBase
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchPoint
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart

/** The airport's town, loaded with the airport by its id on the weather of Oxford. */
@RunWith(RobolectricTestRunner::class)
class DowntownTest : LandscapeTestBase("com.yowindow.airport") {
    /** The airport in a host of the mode, on the stage and playing; its town part. */
    private fun loadDowntown(mode: Int): DowntownPart {
        context.mode = mode
        val landscape = load()
        landscape.setPlay(true)
        // Depth first: the part itself if it is a DowntownPart, otherwise the first match among
        // its children, or null.
        fun search(part: LandscapePart): DowntownPart? =
            part as? DowntownPart ?: part.children.firstNotNullOfOrNull { search(it) }
        return checkNotNull(search(landscape.getRootPart())) { "no DowntownPart in the airport" }
    }

    /** A finger's tap on the middle of the neon's art. */
    private fun tapNeon(downtown: DowntownPart) {
        // The neon's image is the first TextureBitmap found, depth first, under the neon_mc child
        // of b4_mc.
        fun art(dob: DisplayObject): TextureBitmap? =
            dob as? TextureBitmap ?: (dob as? DisplayObjectContainer)?.children?.firstNotNullOfOrNull { art(it) }
        val neon = checkNotNull(art(checkNotNull(LandscapePart.find(downtown.container, "b4_mc/neon_mc"))))
        // Transforms are refreshed first, so localToGlobal uses current positions.
        stage.updateTransform()
        // The middle of the bitmap in its own coordinates, converted to stage coordinates for the
        // touch.
        val p = neon.localToGlobal(TouchPoint(neon.width / 2, neon.height / 2))
        // Down at time 0 and up 100 ms later at the same point, which the stage reads as a tap.
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, p.x, p.y), 0L)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, p.x, p.y), 100L)
    }

    @Test
    fun aTapOnTheNeonOpensItsAddress() {
        tapNeon(loadDowntown(1))
        val intent = checkNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) { "nothing opened" }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://app.example?ref=airport_neon", intent.dataString)
    }

    @Test
    fun inModeFourTheNeonOpensNothing() {
        tapNeon(loadDowntown(4))
        // In mode 4 no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun theTownsWindowsLightByTheHourWhileItIsDark() {
        val downtown = loadDowntown(1)
        // Collects every BuildingWindowSheet under a display object, depth first.
        fun sheets(dob: DisplayObject): List<BuildingWindowSheet> = when (dob) {
            is BuildingWindowSheet -> listOf(dob)
            is DisplayObjectContainer -> dob.children.flatMap { sheets(it) }
            else -> emptyList()
        }
        /** The lit windows of the town at the local hour of Wednesday, 16 December 2026 (GMT). */
        fun litAt(hour: Int): Int {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            calendar.set(2026, Calendar.DECEMBER, 16, hour, 0, 0)
            model.moment.setLocalTime(calendar.timeInMillis)
            model.moment.apply()
            // Only the hour changes between calls, and the moment is applied before counting. Each
            // visible child of a sheet counts as one lit window.
            return sheets(downtown.container).sumOf { sheet -> sheet.children.count { it.isVisible } }
        }
        assertEquals("the four towers have their sheets", 4, sheets(downtown.container).size)
        assertEquals("no window shows in the noon sun", 0, litAt(12))
        val evening = litAt(18)
        val night = litAt(3)
        // The evening count must be more than twice the night count; for example, 30 lit at 18:00
        // against 10 at 03:00 passes.
        assertTrue("offices lit after work, $evening, outnumber the night's duty rooms, $night", evening > night * 2)
    }
}
