package rs.lib.mp.pixi

import rs.lib.mp.json.JsonUtil

/**
 * Loads a sprite tree from the assets: the image at path + ".png" and the tree at path + ".json"
 * ([DobNode]). The texture gets the filter [flags].
 */
class SpriteBundleLoadTask(val renderer: Renderer, val path: String, private val flags: Int) : SpriteBundleTask() {
    private lateinit var textureTask: TextureLoadTask
    private var tree: DobNode? = null

    override fun doInit() {
        setName("spriteBundle:$path")
        textureTask = ImageLoaderFactory.createFromPath(renderer, "$path.png")
        textureTask.setFlags(flags)
        add(textureTask)
        // The callback stores the parsed tree. If the JSON is never read, tree stays null and
        // doFinish makes no sprite tree.
        add(AtlasLoadTask.readAsset(renderer, "$path.json") { tree = DobNode(JsonUtil.parseObject(it)) })
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        val tree = tree
        // Needs both success and a tree, otherwise spriteTree stays null.
        if (isSuccess && tree != null) spriteTree = SpriteTree(textureTask.requireTexture(), tree)
    }
}
