/*
 * Builds a bitmap texture load task either from a file path or from a DpiScale locator, passing
 * along an optional existing texture.
 */
package rs.lib.mp.pixi

import app.texture.BitmapTextureLoadTask
import app.dpi.DpiScale

object ImageLoaderFactory {
    fun createFromPath(renderer: Renderer, path: String, texture: Texture? = null): TextureLoadTask {
        return BitmapTextureLoadTask(renderer, path, texture)
    }

    fun createFromLocator(renderer: Renderer, locator: DpiScale, texture: Texture? = null): TextureLoadTask {
        return BitmapTextureLoadTask(renderer, locator, texture)
    }
}
