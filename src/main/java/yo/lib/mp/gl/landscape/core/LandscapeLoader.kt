package yo.lib.mp.gl.landscape.core

import nd.SoundHost

/** Makes the loads of landscapes into their contexts. */
object LandscapeLoader {
    /** The load of a landscape into the context, drawn by the context's renderer. */
    @JvmStatic
    fun createLoadTask(context: SoundHost, landscapeId: String): LandscapeLoadTask =
        LandscapeLoadTask(checkNotNull(context.renderer) { "landscape context without renderer" }, context, landscapeId)
}
