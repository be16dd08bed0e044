package rs.lib.mp.file

/** A file's path. */
class FilePath(private val path: String) {
    /** The file's name without its extension: "photo" for "/a/b/photo.jpg". */
    fun baseName(): String = path.substringAfterLast('/').substringBeforeLast('.')
}
