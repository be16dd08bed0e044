package font

import rs.lib.mp.pixi.TextureAtlas

/** The stage's fonts, and the atlases that text may take glyphs and icons from. */
open class FontManager {
    private val atlases = ArrayList<TextureAtlas>()

    fun registerAtlas(atlas: TextureAtlas) {
        // Each atlas is held once, however often it is registered.
        if (!atlases.contains(atlas)) atlases.add(atlas)
    }

    open fun dispose() {
        atlases.clear()
    }
}
