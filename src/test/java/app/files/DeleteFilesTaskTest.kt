/*
 * Checks DeleteFilesTask, which copies named entries from a source directory to a destination and
 * then deletes them at the source. Each test gets new temporary directories that hold a.txt and
 * sub/b.txt.
 */
package app.files

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeleteFilesTaskTest {
    private val src: File = Files.createTempDirectory("src").toFile()
    private val dst: File = Files.createTempDirectory("dst").toFile()

    init {
        File(src, "a.txt").writeText("a")
        File(src, "sub").mkdir()
        File(src, "sub/b.txt").writeText("b")
    }

    @Test
    fun copiesTheFilesThenDeletesThemAtTheSource() {
        // Naming the directory "sub" carries its nested b.txt along with it, as the destination
        // check shows.
        val task = DeleteFilesTask(src, dst, arrayOf("a.txt", "sub"))
        task.start()
        assertTrue(task.isSuccess)
        assertEquals("a", File(dst, "a.txt").readText())
        assertEquals("b", File(dst, "sub/b.txt").readText())
        assertFalse(File(src, "a.txt").exists())
        assertFalse(File(src, "sub").exists())
    }

    @Test
    fun failedCopyFailsTheTaskAndKeepsTheSource() {
        // The missing name makes the copy fail, so the task ends with an error and a.txt stays at
        // the source even though it could be copied.
        val task = DeleteFilesTask(src, dst, arrayOf("a.txt", "missing.txt"))
        task.start()
        assertTrue(task.isFinished)
        assertNotNull(task.error)
        assertFalse(task.copyOk)
        assertTrue(File(src, "a.txt").exists())
    }
}
