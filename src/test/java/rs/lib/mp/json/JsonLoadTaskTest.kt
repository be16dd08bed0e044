/*
 * Checks JsonLoadTask and JsonWriteTask against real files in a temporary directory. The tests
 * look at which thread each step runs on, how a missing file is handled with and without
 * setNoFileOk, and a write followed by a read of the same path. runToEnd pumps the Robolectric
 * main looper so that work posted back to the main thread can complete.
 */
package rs.lib.mp.json

import android.os.Looper
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task

@RunWith(RobolectricTestRunner::class)
class JsonLoadTaskTest {
    private val dir: File = Files.createTempDirectory("json").toFile()

    /**
     * Robolectric runs main-looper messages only when it is idled, so the loop idles it every 5 ms
     * until the task finishes or 5000 ms pass. It returns quietly on timeout and leaves the
     * failure to the assertions.
     */
    private fun runToEnd(task: Task) {
        task.start()
        val end = System.currentTimeMillis() + 5000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun readsOffTheMainThreadAndFinishesOnIt() {
        val file = File(dir, "a.json").apply { writeText("""{"version":3}""") }
        val task = JsonLoadTask(file.path)
        var workerThread: Thread? = null
        // onWorkerJsonLoadFinish fires on the reading thread and onFinishSignal fires after the
        // hand-off, so comparing both threads with the main looper's thread shows where each step
        // ran.
        task.onWorkerJsonLoadFinish.add { workerThread = Thread.currentThread() }
        var finishThread: Thread? = null
        task.onFinishSignal.add { finishThread = Thread.currentThread() }
        runToEnd(task)

        assertTrue(task.isSuccess)
        assertEquals(3, JsonUtil.getInt(task.json, "version", 0))
        assertNotEquals(Looper.getMainLooper().thread, workerThread)
        assertEquals(Looper.getMainLooper().thread, finishThread)
    }

    @Test
    fun missingFileIsAnErrorUnlessAllowed() {
        val path = File(dir, "none.json").path
        val strict = JsonLoadTask(path)
        runToEnd(strict)
        assertNotNull(strict.error)

        val lenient = JsonLoadTask(path)
        // With setNoFileOk, a missing file counts as success, with a null json and an empty
        // mpJson.
        lenient.setNoFileOk(true)
        runToEnd(lenient)
        assertTrue(lenient.isSuccess)
        assertNull(lenient.json)
        assertEquals(0, lenient.mpJson.size)
    }

    @Test
    fun writeTaskWritesWhatTheLoadTaskReads() {
        // The sub folder does not exist in the fresh temp directory, so the success assertion
        // expects the write task to create it.
        val path = File(dir, "sub/b.json").path
        val write = JsonWriteTask(path, JsonUtil.parseObject("""{"name":"x"}"""))
        runToEnd(write)
        assertTrue(write.isSuccess)
        val load = JsonLoadTask(path)
        runToEnd(load)
        assertEquals("x", JsonUtil.getString(load.json, "name"))
    }
}
