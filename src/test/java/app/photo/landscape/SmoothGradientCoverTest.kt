package app.photo.landscape

import core.AppContext
import font.FontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.Renderer

@RunWith(RobolectricTestRunner::class)
class SmoothGradientCoverTest {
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

        val wrong = SmoothGradientCover()
        wrong.direction = 5
        assertThrows(IllegalStateException::class.java) { stage.addChild(wrong) }
    }
}
