/*
 * Starts the texture loading task of a CoreTexturesRepo under Robolectric and pumps the main
 * looper for up to 10 s. It then checks that the sky atlas region, the share sprite and the
 * 16-pixel-wide star texture came from the assets, and disposes the repo's tasks.
 */
package yo.lib.mp.gl.core

import android.os.Looper
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Renderer

@RunWith(RobolectricTestRunner::class)
class CoreTexturesRepoTest {
    @Test
    fun coreTexturesLoadFromTheAssets() {
        AppContext.init(RuntimeEnvironment.getApplication())
        val repo = CoreTexturesRepo(Renderer("test"))
        val task = repo.texturesTask
        task.start()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The task's error is the assertion message, so a failed load shows why.
        assertTrue("" + task.error, task.isSuccess)
        assertNotNull(repo.skyAtlasTask.atlas!!.findTextureRegion("sky"))
        assertNotNull(repo.landscapeShareTask.spriteTree!!.createByKey("share"))
        assertEquals(16, repo.starTextureTask.texture.width)
        repo.disposeTasks()
    }
}
