package rs.lib.mp.pixi

/** The textures of a renderer, and the GL memory they take. */
class TextureManager(val renderer: Renderer) {
    private val list = ArrayList<Texture>()

    val textures: List<Texture> get() = list

    /** Bytes of GL memory that the textures take, as they count it. */
    var memoryUsage = 0

    fun addTexture(texture: Texture) {
        // A texture is listed once, however often it is added.
        if (!list.contains(texture)) list.add(texture)
    }

    fun removeTexture(texture: Texture) {
        list.remove(texture)
    }

    fun isRegistered(texture: Texture): Boolean = list.contains(texture)

    /** Forgets the GL textures, which a lost context took with it; they are uploaded again on use. */
    fun dropGlContext() {
        for (t in list) {
            // Only the ids are reset, nothing is deleted. The lost context took the GL textures
            // with it, and deleting those names could hit textures of the new context.
            t.textureId = 0
            t.memorySize = 0
        }
        memoryUsage = 0
    }

    /** Starts loading an image file or asset into a texture with the filter flags. */
    fun loadTexture(path: String, flags: Int): TextureLoadTask {
        val task = ImageLoaderFactory.createFromPath(renderer, path)
        task.setFlags(flags)
        task.start()
        return task
    }

    /** Loads an image into a texture, starting after the interval, so that loads asked for together spread over frames. */
    fun requestTexture(renderer: Renderer, path: String, intervalMs: Int): TextureLoadTask {
        val task = ImageLoaderFactory.createFromPath(renderer, path)
        // Skipped if something started the task before the delay ran out, so it never starts
        // twice.
        renderer.threadController.postDelayed({ if (!task.isStarted) task.start() }, intervalMs.toLong())
        return task
    }
}
