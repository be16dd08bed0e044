/*
 * Checks that ColorKiller, given a 4x1 source bitmap and a result bitmap, clears the tapped colour
 * and any colour within its tolerance in the result, and leaves the other pixels as they are.
 */
package yo.lib.skyeraser.colorkill

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The sky eraser's colour killer, through its native library. A JVM loads the library into one
 * class loader only: this test runs in the landscape card test's sandbox (native graphics).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorKillerTest {
    @Test
    fun aTapErasesThePixelsLikeTheTappedOneAndKeepsTheOthers() {
        val sky = 0xff2060e0.toInt()
        val lighterSky = 0xff3068e8.toInt()
        val roof = 0xffe02020.toInt()
        val tree = 0xff208020.toInt()
        val source = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888)
        listOf(sky, lighterSky, roof, tree).forEachIndexed { x, c -> source.setPixel(x, 0, c) }
        val result = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888)
        val killer = ColorKiller(0)
        killer.setSourceBitmap(source)
        killer.setResultBitmap(result)

        // x = 4 is one past the last column of a width-4 bitmap, so the tap is refused and returns
        // false.
        assertFalse("a tap outside the picture", killer.killColorAt(4f, 0f))
        assertTrue(killer.killColorAt(0f, 0f))
        // At the starting tolerance the neighbouring lighterSky pixel is cleared along with sky,
        // while roof and tree stay.
        assertEquals(listOf(0, 0, roof, tree), (0 until 4).map { result.getPixel(it, 0) })

        // With tolerance 0 only the exact tapped colour goes. Pixel 1, cleared by the first tap,
        // shows lighterSky again after this tap, so the result is redrawn from the source rather
        // than cleared further.
        killer.setTolerance(0)
        killer.killColorAt(0f, 0f)
        assertEquals("no tolerance: only the very colour", 0, Color.alpha(result.getPixel(0, 0)))
        assertEquals(lighterSky, result.getPixel(1, 0))
    }
}
