package yo.lib.mp.gl.landscape.core

/** Makes the loads of landscapes into their contexts. */
object LandscapeLoader {
    /** The load of a landscape into the context, drawn by the context's renderer. */
    @JvmStatic
    fun createLoadTask(context: LandscapeContext, landscapeId: String): LandscapeLoadTask =
        LandscapeLoadTask(checkNotNull(context.renderer) { "landscape context without renderer" }, context, landscapeId)
}
