/*
 * Loads a texture atlas as two child tasks: a texture load of path + ".png" with the given flags,
 * and a text read of path + ".xml" parsed into AtlasData. doFinish builds the atlas only on
 * success with parsed data, and dispose releases it. readAsset reads on the dispatcher thread and
 * finishes on the task's own thread.
 */
package rs.lib.mp.pixi

import core.Dispatcher
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask
import sheet.AtlasData

/**
 * Loads a texture atlas from the assets: the image at path + ".png" and its frames at path +
 * ".xml" ([AtlasData]). The texture gets the filter [flags].
 */
class AtlasLoadTask(val renderer: Renderer, val path: String, private val flags: Int) : CompositeTask() {
    var atlas: TextureAtlas? = null
        private set
    private lateinit var textureTask: TextureLoadTask
    private var data: AtlasData? = null

    override fun doInit() {
        setName("atlas:$path")
        textureTask = ImageLoaderFactory.createFromPath(renderer, "$path.png")
        textureTask.setFlags(flags)
        add(textureTask)
        add(readAsset(renderer, "$path.xml") { data = AtlasData.parse(it) })
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        val data = data
        // The atlas stays null if either child failed. The local copy lets data be smart-cast.
        if (isSuccess && data != null) atlas = TextureAtlas(textureTask.requireTexture(), data)
    }

    override fun dispose() {
        atlas?.dispose()
        atlas = null
        super.dispose()
    }

    companion object {
        /** A task that reads an asset's text on the dispatcher thread and hands it on, on its own. */
        internal fun readAsset(renderer: Renderer, path: String, onText: (String) -> Unit): ManualTask {
            val task = object : ManualTask() {
                override fun doStart() {
                    Dispatcher.thread.post {
                        val text = try {
                            // Any open or read failure yields null text, which is reported as an
                            // error once back on the task's thread.
                            renderer.context.assets.open(path).use { String(it.readBytes()) }
                        } catch (e: Exception) {
                            null
                        }
                        threadController.post {
                            // A result that arrives after the task has finished is dropped.
                            if (isFinished) return@post
                            if (text == null) {
                                errorFinish(RsError("error", "Asset not found", path))
                                return@post
                            }
                            try {
                                // An exception from onText, such as a parse failure, finishes the
                                // task with an error instead of done.
                                onText(text)
                                done()
                            } catch (e: Exception) {
                                errorFinish(RsError("error", "Asset read error", "$path: $e"))
                            }
                        }
                    }
                }
            }
            task.setName(path)
            return task
        }
    }
}
