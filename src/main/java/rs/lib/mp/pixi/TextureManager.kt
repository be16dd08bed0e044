package rs.lib.mp.pixi

/** The textures of a renderer, and the GL memory they take. */
class TextureManager(val renderer: Renderer) {
    private val list = ArrayList<Texture>()

    val textures: List<Texture> get() = list

    /** Bytes of GL memory that the textures take, as they count it. */
    var memoryUsage = 0

    fun addTexture(texture: Texture) {
        if (!list.contains(texture)) list.add(texture)
    }

    fun removeTexture(texture: Texture) {
        list.remove(texture)
    }

    fun isRegistered(texture: Texture): Boolean = list.contains(texture)

    /** Forgets the GL textures, which a lost context took with it; they are uploaded again on use. */
    fun dropGlContext() {
        for (t in list) {
            t.textureId = 0
            t.memorySize = 0
        }
        memoryUsage = 0
    }
}
