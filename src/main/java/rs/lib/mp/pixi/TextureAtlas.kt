/*
 * Indexes an atlas texture's named sub-rectangles, read from AtlasData into a map that keeps atlas
 * order, and hands out regions of the shared texture by exact name, numbered frame sequence or
 * name prefix. Every lookup goes through findTextureRegion, so a missing name throws in beta
 * builds and gives null otherwise, unless a get or require variant turns that null into an
 * exception. Disposing the atlas disposes the texture that every returned region refers to.
 */
package rs.lib.mp.pixi

import core.DevFlags
import sheet.AtlasData

class TextureAtlas(val texture: Texture, atlas: AtlasData) {
    private val regions = LinkedHashMap<String, FloatRect>()

    init {
        var count = atlas.getEntryCount()
        for (i in 0 until count) {
            val entry = atlas.getEntry(i)
            val name = entry.name()
            // Coordinates arrive as strings; any missing or malformed field becomes 0. A repeated
            // name overwrites the earlier frame but keeps its first position in the map.
            val frame = FloatRect(parseIntOrZero(entry.x()).toFloat(), parseIntOrZero(entry.y()).toFloat(), parseIntOrZero(entry.width()).toFloat(), parseIntOrZero(entry.height()).toFloat())
            val pivotX = entry.pivotX()
            val pivotY = entry.pivotY()
            // A pivot is applied only when both axes are given; one alone is ignored.
            if (pivotX != null && pivotY != null) {
                frame.setPivotX((parseIntOrZero(pivotX)).toFloat())
                frame.setPivotY((parseIntOrZero(pivotY)).toFloat())
            }
            regions[name] = frame
        }
    }

    fun getRegion(name: String): TextureBitmap {
        return checkNotNull(findRegion(name))
    }

    fun findRegion(name: String): TextureBitmap? {
        val region = findTextureRegion(name) ?: return null

        return TextureBitmap(region).also {
            it.name = name
        }
    }

    fun requireRegion(name: String): TextureRegion {
        return checkNotNull(findTextureRegion(name))
    }

    fun findTextureRegion(name: String): TextureRegion? {
        return regions[name]?.let {
            TextureRegion(texture, it)
        } ?: run {
            if (DevFlags.isBeta) {
                throw RuntimeException("BETA, region not found, name=$name")
            }

            null
        }
    }

    /** The frames of the clip: the regions named name_0, name_1 ... in that order. */
    fun getMovieClip(name: String): Array<TextureRegion> {
        // Matches the whole key, so with name "run", "run_3" counts but "run_3b" and "running_1"
        // do not. Sorting by the parsed number puts run_2 before run_10, and equal numbers such as
        // run_01 and run_1 keep atlas order.
        val pattern = Regex(Regex.escape(name) + "_(\\d+)")
        return regions.keys.mapNotNull { key -> pattern.matchEntire(key)?.let { it.groupValues[1].toInt() to key } }
            .sortedBy { it.first }.map { requireRegion(it.second) }.toTypedArray()
    }

    fun getRegions(prefix: String): Array<TextureRegion> {
        return collectRegions(prefix)
    }

    /**
     * Appends to the given list, so the returned array also holds whatever the list already had.
     */
    fun collectRegions(prefix: String, list: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        return (list ?: arrayListOf()).also {
            listRegionNames(prefix).forEach { name -> findTextureRegion(name)?.let { region -> it.add(region) } }
        }.toTypedArray()
    }

    fun dispose() {
        texture.dispose()
    }

    /**
     * An empty prefix matches every name. The sort is plain case-insensitive text order, so a_10
     * comes before a_2, unlike getMovieClip.
     */
    fun listRegionNames(prefix: String): List<String> {
        val result = ArrayList<String>()
        val keys = regions.keys
        for (name in keys.iterator()) {
            if (name.indexOf(prefix, 0) == 0) {
                result.add(name)
            }
        }
        result.sortWith(RegionNameComparator())
        return result
    }

    fun getRegionFrame(name: String): FloatRect? {
        return regions[name]
    }

    /**
     * For example, null, "" and "12.5" give 0, while "-3" gives -3.
     */
    fun parseIntOrZero(s: String?): Int {
        return if ("" == s || s == null) {
            0
        } else {
            try {
                s.toInt()
            } catch (e: NumberFormatException) {
                0
            }
        }
    }

    /**
     * Orders nulls first, then compares the text ignoring case.
     */
    private class RegionNameComparator : Comparator<String?> {
        override fun compare(s: String?, s1: String?): Int {
            if (s == null && s1 == null) {
                return 0
            }
            if (s == null) {
                return -1
            }
            if (s1 == null) {
                return 1
            }
            return s.compareTo(s1, ignoreCase = true)
        }
    }
}
