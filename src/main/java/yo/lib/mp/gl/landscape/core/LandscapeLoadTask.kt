package yo.lib.mp.gl.landscape.core

import core.Logger
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteBundleLoadTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeConstantKt
import yo.lib.mp.model.landscape.LandscapeInfo as ModelInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Loads a landscape: a native one's definition from [NativeLandscapeIds] and its art from the assets
 * (landscape/<short id>/<short id>.png and .json); a remote or own landscape as a photo landscape
 * ([PhotoLandscapeLoadTask]). An unknown id, or a photo that can't be had, gives the default
 * landscape. Then it makes the landscape, builds it on the context, runs its preload (what it loads
 * besides its art; a failed preload leaves it without that) and attaches it.
 */
class LandscapeLoadTask(private val renderer: Renderer, private val context: LandscapeContext, id: String) : CompositeTask() {
    /**
     * A photo load is made only for an id with no native definition that is remote or local.
     */
    private val photoTask = if (NativeLandscapeIds.findDefinition(id) == null && (ModelInfo.isRemote(id) || ModelInfo.isLocal(id))) PhotoLandscapeLoadTask(renderer, id) else null
    var info: LandscapeInfo = NativeLandscapeIds.findDefinition(id)
        ?: NativeLandscapeIds.findDefinition(LandscapeConstantKt.ID_LANDSCAPE_DEFAULT)!!
        private set
    var landscape: Landscape? = null
        private set
    private var spriteTree: SpriteTree? = null

    init {
        // The context knows the landscape before loading starts; a loaded photo replaces it.
        context.info = info
    }

    override fun doInit() {
        // The tasks run one after another, so ArtTask sees how the photo load ended and BuildTask
        // sees the art.
        photoTask?.let { add(it, true, SUCCESSIVE) }
        add(ArtTask(), false, SUCCESSIVE)
        add(BuildTask(), true, SUCCESSIVE)
    }

    /** The photo landscape's art once its load succeeded, else the native landscape's from the assets. */
    private inner class ArtTask : CompositeTask() {
        private var bundleTask: SpriteBundleLoadTask? = null

        override fun doInit() {
            val photo = photoTask
            if (photo != null && photo.isSuccess) {
                info = checkNotNull(photo.definition)
                context.info = info
                spriteTree = photo.spriteTree
                return
            }
            // After a failed photo, info still holds the default definition, so the default's
            // assets load.
            if (photo != null) Logger.warn("photo landscape not loaded, the default shows: ${photo.error}")
            val shortId = NativeLandscapeIds.findShortId(info.id)
            bundleTask = SpriteBundleLoadTask(renderer, "landscape/$shortId/$shortId", 0).also { add(it) }
        }

        override fun doFinish(e: TaskEvent) {
            // The bundle exists only on the native path; a photo has already set the tree.
            bundleTask?.let { spriteTree = it.spriteTree }
        }
    }

    private inner class BuildTask : CompositeTask() {
        private lateinit var built: Landscape

        override fun doInit() {
            // The renderer goes on the context before the landscape is made and loaded.
            context.renderer = renderer
            built = info.create()
            built.load(renderer, info, context, checkNotNull(spriteTree))
            // The preload's work is added to this task, so doFinish waits for it.
            built.preload(this)
        }

        override fun doFinish(e: TaskEvent) {
            // A cancelled build is not attached, and landscape stays null.
            if (isCancelled) return
            built.attach()
            landscape = built
        }
    }
}
