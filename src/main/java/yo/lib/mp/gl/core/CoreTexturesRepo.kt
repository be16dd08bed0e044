/*
 * Builds one CompositeTask that loads the shared sky, landscape, aircraft and UI textures, and
 * frees them again. The lazy texturesTask block is the only place the lateinit task fields are
 * assigned. Reading any of those fields before texturesTask has been accessed throws
 * UninitializedPropertyAccessException. disposeTasks releases the children and then the composite
 * itself, but only after a successful load.
 */
package yo.lib.mp.gl.core

import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.ImageLoaderFactory
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteBundleLoadTask
import rs.lib.mp.pixi.SpriteBundleTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.CompositeTask

class CoreTexturesRepo(val renderer: Renderer) {
    lateinit var skyAtlasTask: AtlasLoadTask
    lateinit var overcastTextureTask: TextureLoadTask
    lateinit var starTextureTask: TextureLoadTask
    lateinit var waveTextureTask: TextureLoadTask
    lateinit var rainTextureTask: TextureLoadTask
    lateinit var snowTextureTask: TextureLoadTask
    lateinit var landscapeShareTask: SpriteBundleTask
    lateinit var rainbowTextureTask: TextureLoadTask
    lateinit var aircraftsTask: SpriteBundleTask
    /** The HUD's sprites, such as the heart. */
    lateinit var uiTexturesTask: SpriteBundleTask

    /**
     * Each child task is created and added in the same step, so the composite holds every task
     * that disposeTasks later releases.
     */
    val texturesTask: CompositeTask by lazy {
        val task = CompositeTask()
        task.setName("YCoreTextureRepo")
        skyAtlasTask = AtlasLoadTask(renderer, "landscape/sky/sky", 4)
        task.add(skyAtlasTask)
        landscapeShareTask = SpriteBundleLoadTask(renderer, "landscape/share/landscape_share", 4)
        task.add(landscapeShareTask)
        aircraftsTask = SpriteBundleLoadTask(renderer, "landscape/share/aircrafts", 4)
        task.add(aircraftsTask)
        uiTexturesTask = SpriteBundleLoadTask(renderer, "ui/ui_sprites", 4)
        task.add(uiTexturesTask)
        // Single images come from ImageLoaderFactory and get flags before being added. Atlases and
        // sprite bundles are built directly instead.
        overcastTextureTask = ImageLoaderFactory.createFromPath(renderer, "landscape/sky/oc1.png")
        overcastTextureTask.setFlags(34)
        task.add(overcastTextureTask)

        starTextureTask = ImageLoaderFactory.createFromPath(renderer, "landscape/sky/star.png")
        starTextureTask.setFlags(2)
        task.add(starTextureTask)

        waveTextureTask = ImageLoaderFactory.createFromPath(renderer, "landscape/share/wave.png")
        waveTextureTask.setFlags(4)
        task.add(waveTextureTask)

        rainTextureTask = ImageLoaderFactory.createFromPath(renderer, "landscape/sky/rain.png")
        rainTextureTask.setFlags(2)
        task.add(rainTextureTask)

        snowTextureTask = ImageLoaderFactory.createFromPath(renderer, "landscape/sky/snow.png")
        snowTextureTask.setFlags(2)
        task.add(snowTextureTask)

        rainbowTextureTask = ImageLoaderFactory.createFromPath(renderer, "landscape/sky/rainbow_gradient.png")
        rainbowTextureTask.setFlags(4)
        task.add(rainbowTextureTask)
        task
    }

    fun disposeTasks() {
        // A load that failed or is still running leaves everything undisposed. If texturesTask was
        // never accessed, this check builds it first, and then returns because the task has not
        // succeeded.
        if (!texturesTask.isSuccess()) return
        skyAtlasTask.dispose()
        // For single-image tasks the texture is freed before its task is disposed. The atlas and
        // the bundles are only disposed.
        overcastTextureTask.texture.free()
        overcastTextureTask.dispose()
        starTextureTask.texture.free()

        starTextureTask.dispose()
        waveTextureTask.texture.free()
        waveTextureTask.dispose()

        rainTextureTask.texture.free()
        rainTextureTask.dispose()
        snowTextureTask.texture.free()

        snowTextureTask.dispose()
        landscapeShareTask.dispose()
        aircraftsTask.dispose()
        uiTexturesTask.dispose()
        rainbowTextureTask.texture.free()
        rainbowTextureTask.dispose()
        // The composite is disposed last, after all its children.
        texturesTask.dispose()
    }
}
