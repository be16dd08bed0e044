/*
 * Builds a small directory tree in a temporary folder, wraps its root in a FileNode and checks how
 * FileTreeUtils resolves names against it. The tree holds a directory with a subdirectory, a text
 * file, a directory and a plain file that share the yla extension, and a symbolic link to that
 * directory. All three lookup tests read this one tree through the root node. The CharFilter test
 * does not use it.
 */
package app.util

import files.FileNode
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The file tree lookups of FileTreeUtils and the characters CharFilter accepts. */
class UtilRulesTest {
    /**
     * The get: target puts the annotation on the getter, where JUnit 4 looks for rules in Kotlin
     * classes. The folder is created before each test and deleted after it.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var root: FileNode

    @Before
    fun setUp() {
        val dir = folder.root
        File(dir, "Photos").mkdir()
        File(dir, "Photos/Night").mkdir()
        File(dir, "Notes.txt").writeText("n")
        File(dir, "pack.yla").mkdir()
        File(dir, "single.yla").writeText("s")
        // The link points at a directory with the same extension, so the tests can tell a link
        // apart from a plain file and from a directory.
        Files.createSymbolicLink(File(dir, "Linked.yla").toPath(), File(dir, "pack.yla").toPath())
        root = FileNode(dir)
    }

    @Test
    fun anExactNameWinsThenALowerCaseNameOfTheAskedType() {
        assertEquals("Photos", FileTreeUtils.findDirectoryByName(root, "Photos")!!.name)
        assertEquals("Photos", FileTreeUtils.findDirectoryByName(root, "photos")!!.name)
        // notes.txt matches Notes.txt only in lower case, and the lower-case fallback of
        // findDirectoryByName accepts directories only.
        assertNull("a file is no directory", FileTreeUtils.findDirectoryByName(root, "notes.txt"))
        assertEquals("Notes.txt", FileTreeUtils.findFileByName(root, "notes.txt")!!.name)
        assertNull("the name asked must be lower case", FileTreeUtils.findFileByName(root, "NOTES.TXT"))
        // An exact name ignores the type: findFileByName returns the Photos directory when the
        // name is spelled exactly.
        assertEquals("an exact name of the other type", "Photos", FileTreeUtils.findFileByName(root, "Photos")!!.name)
    }

    @Test
    fun listingByExtensionGivesTheFilesOnlyAndNoLinks() {
        // Only single.yla is listed; the pack.yla directory and the Linked.yla link are left out.
        assertEquals(listOf("single.yla"), FileTreeUtils.listFilesByExtension(root, "yla").map { it.name })
        // A plain file used as the root gives an empty list.
        assertTrue(FileTreeUtils.listFilesByExtension(FileNode(File(folder.root, "Notes.txt")), "yla").isEmpty())
    }

    @Test
    fun aNodeByNameIsAChildThenALinkInLowerCaseThenAPath() {
        assertEquals("Notes.txt", FileTreeUtils.findNodeByName(root, "Notes.txt")!!.name)
        assertEquals("Linked.yla", FileTreeUtils.findNodeByName(root, "linked.yla")!!.name)
        // Lower-case matching applies only to links, so notes.txt finds nothing. A name with a
        // slash is resolved as a path, through Photos to Night.
        assertNull("only links match in lower case", FileTreeUtils.findNodeByName(root, "notes.txt"))
        assertEquals("Night", FileTreeUtils.findNodeByName(root, "Photos/Night")!!.name)
    }

    @Test
    fun theFilterAcceptsPrintableCharactersOnly() {
        assertTrue(CharFilter.INSTANCE.accepts('a'))
        assertTrue(CharFilter.INSTANCE.accepts('é'))
        assertTrue(CharFilter.INSTANCE.accepts(' '))
        assertFalse("a control code", CharFilter.INSTANCE.accepts('\n'))
        // A lone high surrogate is refused, as is a code point left unassigned in Unicode; an
        // accented letter and a space both pass.
        assertFalse("half of a surrogate pair", CharFilter.INSTANCE.accepts('\uD83D'))
        assertFalse("an unassigned code", CharFilter.INSTANCE.accepts('\u0378'))
    }
}
