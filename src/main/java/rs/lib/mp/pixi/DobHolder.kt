package rs.lib.mp.pixi

/** Keeps a display object's sprite tree node, to build its children from later. */
class DobHolder(val node: DobNode) {
    /**
     * The first child with the name, or null; later children with the same name are never found.
     */
    fun findChild(key: String): DobNode? = (0 until node.childCount).map { node.getChildAt(it) }.firstOrNull { it.name == key }
}
