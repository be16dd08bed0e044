/*
 * Exercises the display tree on a GlStage under Robolectric. The tests cover coordinate mapping
 * through nested transforms, touch delivery to the topmost interactive object, loading and
 * uploading an asset texture, releasing bitmap pixels, and counting draws in one frame. setUp also
 * marks the renderer's surface ready, and the texture tests call render and idle the main looper
 * to finish deferred work.
 */
package rs.lib.mp.pixi

import android.os.Looper
import app.bitmap.BitmapData
import app.texture.BitmapTexture
import core.AppContext
import font.FontManager
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.task.Task

@RunWith(RobolectricTestRunner::class)
class SceneGraphTest {
    private class TestStage(renderer: Renderer) : GlStage(renderer) {
        override fun doCreateFontManager() = FontManager()
    }

    private lateinit var renderer: Renderer
    private lateinit var stage: GlStage

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        renderer = Renderer("test")
        stage = TestStage(renderer)
        renderer.setStage(stage)
        renderer.setSize(300, 300)
        renderer.setSurfaceReady(true)
    }

    private fun runToEnd(task: Task) {
        task.start()
        val end = System.currentTimeMillis() + 5000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun pointMapsThroughMovedScaledRotatedChildAndBack() {
        val container = DisplayObjectContainer()
        container.x = 100f
        container.y = 50f
        container.setScale(2f)
        val child = DisplayObjectContainer()
        child.x = 10f
        child.y = 20f
        child.scaleX = 1.5f
        child.pivotX = 5f
        child.rotation = (Math.PI / 2).toFloat()
        container.addChild(child)
        stage.addChild(container)

        // Trace of 4,2: the pivot gives -1,2, the x scale gives -1.5,2, a 90° rotation gives
        // -2,-1.5, and the child's offset gives 8,18.5. The container's scale of 2 makes that
        // 16,37, and its offset lands on 116,87. globalToLocal has to undo these steps in reverse
        // order.
        val global = child.localToGlobal(TouchPoint(4f, 2f))
        assertEquals(116f, global.x, 1e-4f)
        assertEquals(87f, global.y, 1e-4f)
        val local = child.globalToLocal(global)
        assertEquals(4f, local.x, 1e-4f)
        assertEquals(2f, local.y, 1e-4f)
    }

    @Test
    fun touchReachesTheTopMostInteractiveChildOnly() {
        val taps = ArrayList<String>()
        fun box(name: String, x: Float): Container = Container().also {
            it.name = name
            it.x = x
            it.y = x
            it.setSize(100f, 100f)
            it.isInteractive = true
            TapListener().attach(it, object : TapListener.MotionHandler {
                override fun handle(e: RsMotionEvent) {
                    taps.add(name)
                }
            })
            stage.addChild(it)
        }
        box("under", 0f)
        // "under" spans 0 to 100 and "over" spans 50 to 150, and "over" is added later. The tap at
        // 75,75 hits both boxes yet is heard only by "over", the one at 25,25 only by "under", and
        // the one at 250,250 by neither.
        box("over", 50f)

        fun tap(x: Float, y: Float) {
            stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, x, y), 0)
            stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, x, y), 10)
        }
        tap(75f, 75f)
        tap(25f, 25f)
        tap(250f, 250f)
        assertEquals(listOf("over", "under"), taps)
    }

    @Test
    fun textureLoadedFromAnAssetIsRegisteredWithItsSize() {
        val task = ImageLoaderFactory.createFromPath(renderer, "landscape/sky/star.png")
        runToEnd(task)
        assertTrue(task.isSuccess)
        // requireTexture is called after the success check, so the load has already produced a
        // texture by then.
        val texture = task.requireTexture()
        assertTrue(renderer.textureManager.isRegistered(texture))
        assertEquals(16, texture.width)
        assertEquals(16, texture.height)

        val pixels = (texture as BitmapTexture).getBitmapData()!!
        renderer.render()
        assertTrue("uploaded on the next frame", texture.isLoaded)
        // The decoded buffer stays until the main looper is idled after the upload, so the release
        // happens as posted work.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull("the decoded pixels are let go", pixels.buffer())
    }

    @Test
    fun aBitmapShorterThanTheUploadHeightUploadsItsOwnRowsAndADisposedOneIsLetGo() {
        // The 64 passed here is not kept: setting a 16 by 32 bitmap gives an uploadHeight of 32.
        // The direct buffer holds 16 * 32 * 4 = 2048 bytes, at four bytes per RGBA pixel.
        val texture = BitmapTexture(renderer.textureManager, "landscape/sky/star.png", 0, 64)
        val pixels = BitmapData(16, 32, BitmapData.ColorType.RGBA, ByteBuffer.allocateDirect(16 * 32 * 4))
        texture.setBitmapData(pixels)
        assertEquals(32, texture.uploadHeight)
        texture.dispose()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(pixels.buffer())
    }

    @Test
    fun frameVisitsEachVisibleObjectOnceAndSkipsHiddenOnes() {
        val shown = DisplayObjectContainer()
        shown.addChild(DisplayObjectContainer())
        shown.addChild(DisplayObjectContainer())
        val hidden = DisplayObjectContainer()
        hidden.addChild(DisplayObjectContainer())
        hidden.isVisible = false
        stage.addChild(shown)
        stage.addChild(hidden)
        stage.addChild(DisplayObjectContainer())

        renderer.render()
        // Four is the shown container, its two children and the last empty container. The hidden
        // container and its child add nothing.
        assertEquals(4, renderer.drawCount)
    }
}
