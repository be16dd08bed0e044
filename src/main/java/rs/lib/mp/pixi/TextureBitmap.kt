/*
 * Draws one rectangular region of a texture as a display object, with four vertices that each
 * carry their own color factors. The region sets the size reported by width and height, and by
 * default adopts the texture's scale when a new region is assigned. Per-vertex colors live in the
 * lights and covers arrays, filled either from a packed RGB value or from an eight-value color
 * transform merged with the parent's. Explicit corner positions are kept in a lazily allocated
 * vertex array by setSize and the width and height setters. Adding it to the scene fails if its
 * texture is no longer registered with its manager.
 */
package rs.lib.mp.pixi

import kotlin.math.abs
import rs.lib.mp.color.ColorUtils

open class TextureBitmap @JvmOverloads constructor(subTextureOrNull: TextureRegion?, val ignoreTextureScaleHack: Boolean = false) : DisplayObjectContainer(), Renderable {
    /** Another bitmap of the same region. */
    constructor(bitmap: TextureBitmap) : this(bitmap.subTextureOrNull)

    /**
     * The constructor value goes straight into the field, so the scale adjustment below applies
     * only to later assignments.
     */
    var subTextureOrNull: TextureRegion? = subTextureOrNull
        set(subTextureOrNull) {
            if (field == subTextureOrNull) return
            // Changing to a region whose texture scale is 1 leaves the current scale untouched.
            if (subTextureOrNull != null && !ignoreTextureScaleHack) {
                val k = subTextureOrNull.texture.scale
                if (k != 1f) {
                    scaleX = k
                    scaleY = k
                }
            }
            field = subTextureOrNull
        }
    var keepAspectRatio = false
    /**
     * Reading throws when no region is set.
     */
    var subTexture: TextureRegion
        get() = checkNotNull(subTextureOrNull)
        set(subTexture) {
            this.subTextureOrNull = subTexture
        }
    /**
     * Four values per vertex for four vertices, taken from the first four entries of a color
     * transform.
     */
    var lights: FloatArray = floatArrayOf(
        1f, 1f, 1f, 1f,
        1f, 1f, 1f, 1f,
        1f, 1f, 1f, 1f,
        1f, 1f, 1f, 1f
    )
    /**
     * Laid out like lights, taken from entries four to seven of a color transform.
     */
    var covers: FloatArray = floatArrayOf(
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f
    )

    // 1 means the texture's own filtering is used
    var filtering = 1
        get() = field.let { if (it == 1) subTextureOrNull?.texture?.filtering ?: field else it }
    @JvmField
    var blendMode = 0
    var vertices: FloatArray? = null

    init {
        this.isRenderable = true
    }

    var height: Float
        get() = abs(scaleY * (subTextureOrNull?.frame?.height ?: 0f))
        set(v) {
            // Writes all four corners, keeping the current width.
            val width = width
            setVertexPosition(0, 0f, 0f)
            setVertexPosition(1, width, 0f)
            setVertexPosition(2, width, v)
            setVertexPosition(3, 0f, v)
        }

    var width: Float
        get() = abs(scaleX * (subTextureOrNull?.frame?.width ?: 0f))
        set(v) {
            // With keepAspectRatio, width 100 and height 50, setting 200 gives ratio 2 and corners
            // at (200,0), (200,100) and (0,100); vertex 0 is not written.
            val ratio = if (keepAspectRatio && width != 0f) v / width else 1f
            val height = height * ratio
            setVertexPosition(1, v, 0f)
            setVertexPosition(2, v, height)
            setVertexPosition(3, 0f, height)
        }

    protected override fun doAdded() {
        val texture = subTextureOrNull?.texture
        // A texture no longer known to its manager makes adding throw, with every registered
        // texture listed to help find the mismatch.
        if (texture != null && !texture.manager.isRegistered(texture)) {
            var errorTexturesList = ""
            val textures = texture.manager.textures
            for (i in 0 until textures.size) {
                val t = textures[i]
                val line = "texture, name=${t.name}, hash=${t.hashCode()}\n"
                errorTexturesList += line
            }
            val message = "texture is not registered, texture.name=${texture.name}, disposed=${texture.isDisposed}, baseTexture=${texture.hashCode()}"
            throw RuntimeException("$message\ntextures...\n$errorTexturesList")
        }
        super.doAdded()
    }

    override fun wantHitTest() = true

    override fun hitTest(globalX: Float, globalY: Float): Boolean {
        // Without a hit rectangle the test box runs from 0,0 to the region frame size; edges do
        // not count as hits.
        if (hitRect != null) return super.hitTest(globalX, globalY)

        val x = 0f
        val y = 0f
        var width = width
        var height = height
        val subTexture = this.subTextureOrNull
        if (subTexture != null) {
            val frame = subTexture.frame
            width = frame.width
            height = frame.height
        }
        val x1 = x
        val x2 = x + width
        val y1 = y
        val y2 = y + height
        return globalX > x1 && globalX < x2 && globalY > y1 && globalY < y2
    }

    fun debugGetLights(): FloatArray {
        return lights
    }

    fun debugGetCovers(): FloatArray {
        return covers
    }

    fun isPmaTexture() = subTextureOrNull?.texture?.isPma == true


    fun setSize(w: Float, h: Float) {
        setVertexPosition(0, 0f, 0f)
        setVertexPosition(1, w, 0f)
        setVertexPosition(2, w, h)
        setVertexPosition(3, 0f, h)
    }

    open fun setVertexColor(index: Int, color: Int) {
        val j = index * 4
        // Red, green and blue come from bits 16, 8 and 0 and are scaled to 0 to 1; for 0xFF8000
        // that gives 1, about 0.502 and 0. Alpha is always 1 and the cover values are cleared.
        var component = color ushr 16
        val alpha = 255
        lights[j + 0] = (component and alpha) / 255f
        component = color shr 8
        lights[j + 1] = (component and alpha) / 255f
        component = color shr 0
        lights[j + 2] = (component and alpha) / 255f
        lights[j + 3] = alpha / 255f
        covers[j + 0] = 0f
        covers[j + 1] = 0f
        covers[j + 2] = 0f
        covers[j + 3] = 0f
    }


    /**
     * Expects at least eight values; the first four go to lights and the next four to covers of
     * that vertex.
     */
    fun setVertexColorTransform(index: Int, colorTransform: FloatArray) {
        val j = index * 4
        lights[j + 0] = colorTransform[0]
        lights[j + 1] = colorTransform[1]
        lights[j + 2] = colorTransform[2]
        lights[j + 3] = colorTransform[3]
        covers[j + 0] = colorTransform[4]
        covers[j + 1] = colorTransform[5]
        covers[j + 2] = colorTransform[6]
        covers[j + 3] = colorTransform[7]
    }

    fun setVertexPosition(index: Int, x: Float, y: Float) {
        if (vertices == null) {
            // Eight floats hold x and y for four vertices, so index must be 0 to 3.
            vertices = FloatArray(8)
        }
        vertices!![index * 2 + 0] = x
        vertices!![index * 2 + 1] = y
    }


    override fun updateColorTransform() {
        val parent = parent
        var parentColorTransform: FloatArray? = parent?.compositeColorTransform
        // With no parent composite the own transform is used directly, or nothing when that is
        // null too.
        if (parentColorTransform == null) {
            parentColorTransform = colorTransform
            compositeColorTransform = null
        } else {
            if (colorTransform == null) {
                // With a parent composite but no own transform, the parent's composite is applied
                // unchanged.
                compositeColorTransform = null
            } else {
                if (compositeColorTransform == null) {
                    // The composite array is reused across updates and only allocated when first
                    // needed.
                    compositeColorTransform = ColorUtils.newColorTransform()
                }
                parentColorTransform = ColorUtils.concat(colorTransform!!, parentColorTransform, compositeColorTransform!!)
            }
        }
        isColorTransformInvalid = false
        // When there is no transform at all the vertex colors keep their last values.
        if (parentColorTransform == null) return

        setVertexColorTransform(0, parentColorTransform)
        setVertexColorTransform(1, parentColorTransform)
        setVertexColorTransform(2, parentColorTransform)
        setVertexColorTransform(3, parentColorTransform)
    }

}
