/*
 * Builds a landscape's thumbnail file name. It uses the local file's base name when localPath is
 * set, otherwise a name derived from a content URL id, and appends the fixed thumbnail extension
 * in both cases.
 */
package app.thumbnail

import android.net.Uri
import rs.lib.mp.file.FilePath
import sources.UriSourceRegistry
import url.UrlUtils
import yo.lib.mp.model.landscape.LandscapeInfo

object ThumbnailNamer {
    private const val THUMBNAIL_EXT = ".thumb_new2"

    fun thumbnailFileName(info: LandscapeInfo): String {
        val localPath = info.localPath
        if (localPath != null) {
            return "${FilePath(localPath).baseName()}$THUMBNAIL_EXT"
        }

        // An id that is neither local nor a content URL has no name and throws.
        if (!LandscapeInfo.isContentUrl(info.id)) {
            throw NullPointerException()
        }

        val uri = Uri.parse(info.id)
        val name = StringBuilder()
        // With a known source the name is the source id, "_" and the escaped URI hash; otherwise
        // it is the escaped last path segment, which must exist.
        val source = UriSourceRegistry.findSource(uri.toString())
        if (source == null) {
            val lastSegment = uri.lastPathSegment
                ?: throw IllegalStateException("Required value was null.")
            name.append(UrlUtils.escape(lastSegment))
        } else {
            name.append(source.id())
            name.append("_")
            name.append(UrlUtils.escape(uri.hashCode().toString()))
        }
        name.append(THUMBNAIL_EXT)
        return name.toString()
    }
}
