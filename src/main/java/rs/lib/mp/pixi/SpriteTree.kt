/*
 * Turns a tree of display-object description nodes into live display objects that draw regions of
 * one shared texture. At construction every descendant of the root node whose exported value
 * parses as true is indexed by name, so it can later be built on demand through createByKey,
 * createSprite or createShallow. buildTree recurses through createNodeObject, which picks an
 * image, a movie clip or a plain container from the node type. Objects made by createWithFbData or
 * addShallowChildByKey carry their node in data, which addChildByKey, addShallowChildByKey and
 * addInDobOrder require on the parent. dispose clears the index and disposes the texture, so later
 * lookups all return null.
 */
package rs.lib.mp.pixi

import core.ErrorReporter
import core.Logger

class SpriteTree(private var texture: Texture, private val dobTree: DobNode) {

    /**
     * Holds only exported descendants, keyed by name; a later node with the same name replaces an
     * earlier one.
     */
    private val dobsByName = HashMap<String, DobNode>()
    /**
     * Lazily built by getRoot and dropped by dispose.
     */
    private var root: DisplayObjectContainer? = null
    /**
     * Reported with failed lookups so a miss after dispose can be told apart from a wrong key.
     */
    private var disposed = false
    private var scale = 1f

    init {
        // The root node itself is never registered, only its descendants.
        val n = dobTree.childCount
        for (i in 0 until n) {
            val fbDob = dobTree.getChildAt(i) ?: error("Required value was null.")
            registerNode(fbDob)
        }
    }

    /**
     * Images need a single region plus x and y; pivot and alpha are optional, and a NaN value
     * leaves the bitmap default in place.
     */
    private fun buildImage(node: DobNode): TextureBitmap {
        val region = node.region ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        val subTexture = buildSubTexture(region)

        val result = TextureBitmap(subTexture)
        result.name = null
        if (node.name != null) {
            result.name = node.name
        }

        val x = node.x ?: error("Required value was null.")
        result.x = x.toFloat()

        val y = node.y ?: error("Required value was null.")
        result.y = y.toFloat()

        var f = node.pivotX?.toFloat()
        if (f != null && !f.isNaN()) result.pivotX = f

        f = node.pivotY?.toFloat()
        if (f != null && !f.isNaN()) result.pivotY = f

        f = node.alpha?.toFloat()
        if (f != null && !f.isNaN()) result.alpha = f

        return result
    }

    private fun buildMovieClip(node: DobNode): TextureMovieClip {
        // When the node has a region list every region becomes a frame in order, otherwise its
        // single region is the only frame.
        val textures = requireNotNull(buildTexturesForNode(node)).toTypedArray()
        val result = TextureMovieClip(textures)
        result.name = node.name
        val x = checkNotNull(node.x)
        val y = checkNotNull(node.y)
        result.x = x.toFloat()
        result.y = y.toFloat()

        var f = node.pivotX?.toFloat()
        if (f != null && !f.isNaN()) result.pivotX = f

        f = node.pivotY?.toFloat()
        if (f != null && !f.isNaN()) result.pivotY = f

        f = node.alpha?.toFloat()
        if (f != null && !f.isNaN()) result.alpha = f

        return result
    }

    private fun buildTexturesForNode(node: DobNode?): ArrayList<TextureRegion>? {
        if (node == null) {
            Logger.info("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val result = ArrayList<TextureRegion>()
        val count = node.regionCount
        // Zero regions in the list falls back to the node's single region, which must then be
        // present.
        if (count != 0) {
            for (i in 0 until count) {
                val region = node.getRegionAt(i)
                val subTexture = TextureRegion(texture, FloatRect(region.x.toFloat(), region.y.toFloat(), region.width.toFloat(), region.height.toFloat()))
                result.add(subTexture)
            }
        } else {
            val region = node.region ?: error("Required value was null.")
            val subTexture = TextureRegion(texture, FloatRect(region.x.toFloat(), region.y.toFloat(), region.width.toFloat(), region.height.toFloat()))
            result.add(subTexture)
        }
        return result
    }

    private fun buildSubTexture(node: RegionNode): TextureRegion {
        return TextureRegion(texture, FloatRect(node.x.toFloat(), node.y.toFloat(), node.width.toFloat(), node.height.toFloat()))
    }

    /**
     * Children are registered before their parent, so the whole subtree is indexed no matter which
     * nodes are exported.
     */
    private fun registerNode(fbDob: DobNode) {
        val n = fbDob.childCount
        for (i in 0 until n) {
            val node = fbDob.getChildAt(i)
            registerNode(node)
        }
        // only nodes exported with "true" can be looked up by name
        val exported = fbDob.exported
        // A missing exported value, or any text other than true, leaves the node unindexed.
        if (exported?.toBoolean() ?: false) {
            dobsByName.put(fbDob.name ?: error("Required value was null."), fbDob)
        }
    }

    fun buildTree(fbDob: DobNode): DisplayObject {
        val result = createNodeObject(fbDob)
        if (result is DisplayObjectContainer) {
            if (fbDob.childCount > 0) {
                val n = fbDob.childCount
                for (i in 0 until n) {
                    val child = fbDob.getChildAt(i)
                    // exported children are not built as part of the parent
                    if (child.exported == null) {
                        val childDisplayObject = buildTree(child)
                        result.addChild(childDisplayObject)
                    }
                }
            }
        }
        return result
    }

    fun requireDisplayObject(key: String): DisplayObject {
        return createByKey(key) ?: error("Required value was null.")
    }

    fun createByKey(key: String): DisplayObject? {
        val fbDob = dobsByName[key]
        // A miss is reported as an error but not thrown; callers get null.
        if (fbDob == null) {
            ErrorReporter.setKey("key", key)
            ErrorReporter.setKey("SpriteTree.isDisposed", disposed)
            ErrorReporter.report(IllegalStateException("SpriteTree, dob not found"))
        }
        return buildTree(fbDob ?: return null)
    }

    fun createNodeObject(fbDob: DobNode): DisplayObject {
        if (fbDob.type != null) {
            when {
                "image" == fbDob.type -> return buildImage(fbDob)
                "movieClip" == fbDob.type -> return buildMovieClip(fbDob)
            }
        }
        // Any type other than image or movieClip, including none, gives a container; only
        // containers take rotation.
        val result = DisplayObjectContainer()
        result.name = null
        if (fbDob.name != null) {
            result.name = fbDob.name
        }
        var f: Float? = 0f

        var x = fbDob.x
        // Position is optional for containers, but once x is given y must be too.
        if (x != null) {
            result.x = x.toFloat()
            val y = fbDob.y ?: error("Required value was null.")
            result.y = y.toFloat()
        }

        f = fbDob.pivotX?.toFloat()

        if (f != null && !f.isNaN()) result.pivotX = f

        f = fbDob.pivotY?.toFloat()

        if (f != null && !f.isNaN()) result.pivotY = f

        f = fbDob.rotation?.toFloat()

        if (f != null && !f.isNaN()) result.rotation = f

        f = fbDob.alpha?.toFloat()

        if (f != null && !f.isNaN()) result.alpha = f
        return result
    }

    fun createWithFbData(name: String?): DisplayObject? {
        // Builds the node alone, without children, and stores the node so children can be added by
        // key later.
        val fbDob = findNode(name) ?: return null
        val result = createNodeObject(fbDob)
        result.data = DobHolder(fbDob)
        return result
    }

    /** A new sprite of the exported symbol [key], or null when there is none. */
    fun createSprite(key: String): DisplayObjectContainer? = createByKey(key) as DisplayObjectContainer?

    /**
     * Creates display object without it's children.
     */
    fun createShallow(key: String): DisplayObject? {
        // Unlike createByKey, a missing key returns null without reporting an error.
        val fbDob = dobsByName[key] ?: return null
        return createNodeObject(fbDob)
    }

    fun requireTextures(key: String): Array<TextureRegion> {
        return buildTexturesForKey(key) ?: error("Required value was null.")
    }

    fun buildTexturesForKey(key: String): Array<TextureRegion>? {
        val node = dobsByName[key]
        if (node == null) {
            Logger.info("SpriteTree.buildTexturesForKey(), node not found, key=" + key)
            return null
        }
        return buildTexturesForNode(node)?.toTypedArray()
    }

    fun dispose() {
        disposed = true
        dobsByName.clear()
        root = null
        texture.dispose()
    }

    fun findNode(name: String?): DobNode? {
        return dobsByName[name]
    }

    fun addChildByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        // The parent must come from createWithFbData or addShallowChildByKey, since only they
        // store the node holder.
        val holder = parent.data as? DobHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val childNodeDob = holder.findChild(key)
            ?: // optional dob existance
            return null
        // The built subtree gets no holder of its own, so further children cannot be added to it
        // by key.
        val displayChild = buildTree(childNodeDob)
        addInDobOrder(parent, displayChild)
        return displayChild
    }

    /**
     * Creates and adds child with the given key under the given parent. Doesn't build a deep tree as [addChildByKey] does.
     */
    fun addShallowChildByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val holder = parent.data as? DobHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val childNodeDob = holder.findChild(key) ?: return null
        val displayChild = createNodeObject(childNodeDob)
        // Storing the holder lets this child act as a parent for later addChildByKey calls.
        displayChild.data = DobHolder(childNodeDob)
        addInDobOrder(parent, displayChild)
        return displayChild
    }

    fun getRoot(): DisplayObjectContainer? {
        if (root == null) {
            // Builds the whole tree once; later calls return the cached object until dispose.
            root = buildTree(dobTree) as DisplayObjectContainer?
        }
        return root
    }

    companion object {
        /**
         * Finds the first existing display child whose node comes after the new child's node and
         * inserts before it. Both lists are walked in step: for each display child the node scan
         * continues from where it stopped, halting at that child's node or at the new child's
         * node. With nodes a, b, c and display children a, c, adding b stops at node a for display
         * child a, then for display child c scans a, then b, which matches, giving index 1 and the
         * order a, b, c. If no position is found, index stays -1 and is passed to addChildAt as
         * is.
         */
        private fun insertByDobOrder(parent: DisplayObjectContainer, node: DobNode, child: DisplayObject) {
            val dobsLen = node.childCount
            val mcsLen = parent.children.size
            var index = -1
            var dobIndex = 0
            var mcIndex = 0
            while (mcIndex < mcsLen) {
                // Every existing child is cast to a container, so the parent may hold containers
                // only.
                val mc = parent.getChildAt(mcIndex) as DisplayObjectContainer
                while (dobIndex < dobsLen) {
                    val dob = node.getChildAt(dobIndex)
                    if (dob.name == mc.name) {
                        break
                    }
                    if (dob.name == child.name) {
                        index = mcIndex
                        break
                    }
                    dobIndex++
                }
                if (index != -1) { // found
                    break
                }
                mcIndex++
            }
            parent.addChildAt(child, index)
        }

        /**
         * Adds the child at the position its node has among the parent node's children.
         */
        fun addInDobOrder(parent: DisplayObjectContainer, newChild: DisplayObject) {
            val holder = parent.data as? DobHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
            insertByDobOrder(parent, holder.node, newChild)
        }
    }
}
