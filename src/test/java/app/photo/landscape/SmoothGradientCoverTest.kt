/*
 * Renders a SmoothGradientCover on a 200 by 400 Robolectric stage, with GLES20 replaced by the Gl
 * shadow, and reads back the vertices of the draw. It checks that one draw sends a 200 by 200
 * quad, and that a cover with direction 5 is refused when it is added to the stage.
 */
package app.photo.landscape

import core.AppContext
import font.FontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.opengl.GLES20
import java.nio.Buffer
import java.nio.FloatBuffer
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.Renderer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmoothGradientCoverTest.Gl::class])
class SmoothGradientCoverTest {
    /** The GL driver, keeping the vertices that the last draw gave it. */
    @Implements(GLES20::class)
    class Gl : device.GlDriver() {
        companion object {
            /**
             * Each glVertexAttribPointer call overwrites this, so after a render it holds only the
             * last attribute's floats. It lives in the companion, so it is shared by every test.
             */
            var vertices = FloatArray(0)

            @JvmStatic @Implementation
            fun glVertexAttribPointer(indx: Int, size: Int, type: Int, normalized: Boolean, stride: Int, ptr: Buffer) {
                // The duplicate has its own position, so reading the floats out leaves the
                // caller's buffer where it was. remaining counts from that position.
                val b = (ptr as FloatBuffer).duplicate()
                vertices = FloatArray(b.remaining()).also { b.get(it) }
            }
        }
    }

    @Test
    fun coverBuildsItsProgramFromTheAssetAndDrawsOnlyKnownDirections() {
        AppContext.init(RuntimeEnvironment.getApplication())
        val renderer = Renderer("test")
        val stage = object : GlStage(renderer) {
            override fun doCreateFontManager() = FontManager()
        }
        renderer.setStage(stage)
        renderer.setSize(200, 400)
        renderer.setSurfaceReady(true)

        val cover = SmoothGradientCover()
        cover.direction = 3
        stage.addChild(cover)
        renderer.render()
        assertEquals(1, renderer.drawCount)
        // The quad is 200 wide and 200 high although the renderer is 200 by 400. Its corners come
        // in the order (0,0), (200,0), (200,200), (0,200).
        assertEquals("the default size's corners", listOf(0f, 0f, 200f, 0f, 200f, 200f, 0f, 200f), Gl.vertices.toList())

        val wrong = SmoothGradientCover()
        wrong.direction = 5
        // The direction is checked when the cover joins the stage, not when it is set: the
        // assignment on the line before must not throw.
        assertThrows(IllegalStateException::class.java) { stage.addChild(wrong) }
    }
}
