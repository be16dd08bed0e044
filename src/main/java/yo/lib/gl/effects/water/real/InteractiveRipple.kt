/*
 * Runs a ripple simulation on the GPU and turns touch wakepoints or rain into height and normal
 * textures for a water layer. After init, callers register wakepoints, feed touches through
 * onTouch, and call update. Each update renders one height pass from one texture into the other of
 * the first two, then derives normals into the third. Touch positions are ray-cast onto the water
 * plane to get texture coordinates, and update sends at most two pending wakepoints per pass to
 * the shader.
 */
package yo.lib.gl.effects.water.real

import graphics.gl.FrameBuffer
import graphics.gl.QuadMesh
import rs.lib.mp.pixi.Shader
import graphics.gl.Vector2
import graphics.gl.Vector3
import graphics.gl.Vector4
import math.MathUtils
import rs.lib.mp.pixi.FloatRect
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureFactory
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TouchPoint
import kotlin.math.min
import kotlin.math.sqrt

class InteractiveRipple {
    /** Scale of the ripple texture coordinates. */
    var scale = 1f
    /**
     * Multiplies deltaTime before the 1f clamp in update.
     */
    var speed = 1f
    /**
     * Sent as the fourth component of the params0 uniform.
     */
    var rainIntensity = DEFAULT_COORDS
    /**
     * Sent as the third component of the dt uniform.
     */
    var damping = 0.98f
    /**
     * Offset of the ripple texture coordinates.
     */
    var offset = Vector2(0f)
    /**
     * Side length in texels of every simulation texture, and the factor that turns 0..1 wakepoint
     * coordinates into texels.
     */
    private var size = 256
    private lateinit var renderer: Renderer
    private lateinit var fbo: FrameBuffer
    /**
     * Counts passes; its parity picks the source and destination height texture, and zero marks
     * the first pass.
     */
    private var step = 0

    private lateinit var interactiveShaders: Array<Shader>
    private lateinit var interactiveData: Array<Texture>
    private var quad = QuadMesh()
    private lateinit var type: Type

    /**
     * Maps wakepoint id to xy = current coords and zw = previous coords; when xy equals zw the
     * point has no pending movement.
     */
    private val wakePoints = mutableMapOf<Int, Vector4>()
    /**
     * A position in the map's iteration order, not an id; -1 after a search that finds nothing.
     */
    private var currentWakepoint = 0
    /**
     * Only increases, so ids are never reused after unregisterWakepoint.
     */
    private var nextWakepointID = 0

    private var clampedCoords = false



    /**
     * Maps a touch in 0..1 to -1..1, so (0.75, 0.5) becomes (0.5, 0), then casts a ray from the
     * camera to the y = 0 plane.
     */
    private fun convertTouchToTexCoords(layer: WaterLayer, touch: TouchPoint): Vector2 {
        val coords = Vector2(touch.x * 2 - 1, touch.y * 2 - 1)

        coords.x = coords.x * (layer.resolution.get(2) * 0.5f)
        val dir = Vector3(coords.x, -coords.y, layer.params2[0])
        dir.set(dir.copy().multiply(layer.rot))
        val origin = Vector3(0f, layer.params[0], -ORI_Z)
        dir.normalize()

        // The plane is hit at origin - dir * t, so a positive t puts the hit behind the camera and
        // the touch is rejected.
        val t = origin.y / dir.y
        if (t > 0) {
            return Vector2(DEFAULT_COORDS)
        }
        // Takes the x and z of the hit point and scales it by -scale, so texture coordinates
        // follow the scale and offset fields.
        val result = origin.xz.minus(dir.xz.times(t)).times(-scale)

        result.x = result.x - (offset.x - 1)
        result.y = result.y + offset.y

        // Outside the bounds of the surface, drop the water drop
        if (clampedCoords) {
            if (result.x < 0 || result.x > 1 || result.y < 0 || result.y > 1) {
                return Vector2(DEFAULT_COORDS)
            }
        } else {
            // Without clamping, the surface tiles, so out-of-range coords wrap back into the unit
            // square instead of being dropped.
            result.x = MathUtils.mod(result.x, 1f)
            result.y = MathUtils.mod(result.y, 1f)
        }

        return result
    }

    /**
     * Needs init to have run first, because it reads the lateinit shader and texture arrays.
     */
    fun dispose() {
        // dispose shaders
        renderer.shaderFactory.releaseShader(interactiveShaders[0])
        renderer.shaderFactory.releaseShader(interactiveShaders[1])
        renderer.shaderFactory.releaseShader(interactiveShaders[2])

        // dispose textures
        interactiveData[0].dispose()
        interactiveData[1].dispose()
        interactiveData[2].dispose()
    }

    // Get the area in texCoords that most likely corresponds to the camera view
    // Does a ray trace from the camera to see what uvs on the surface are visible
    fun getBestTextureOffset(water: WaterLayer): Vector2 {
        // Casts the same ray as touch conversion, but fixed at the screen's vertical centre line.
        val dir = Vector3(0f, -1f, water.params2[0])
        dir.set(dir.copy().multiply(water.rot))
        val origin = Vector3(0f, water.params[0], -ORI_Z)
        dir.normalize()

        val t = origin.y / dir.y
        val z = origin.z - dir.z * t

        // Only the y offset depends on the camera; x stays centred at 0.5.
        return Vector2(0.5f, z * scale + 1)
    }

    /**
     * Rotates through pending wakepoints so that, over several updates, each moving point gets
     * turns at the shader. It needs a non-empty map, or the modulo divides by zero.
     */
    fun getNextWakepoint(): Vector4 {
        var ripple = Vector4(DEFAULT_COORDS)
        // For example, with three points and current at 1, the search starts at position 2 and
        // then wraps to positions 0 and 1.
        currentWakepoint = (currentWakepoint + 1) % wakePoints.count()

        // Find the next wakepoint that is enabled and after the current one sequentially in the list.
        var wpIx = -1
        var i = 0
        for (p in wakePoints) {
            if (i >= currentWakepoint && p.value.xy != p.value.zw) {
                wpIx = i
                ripple = p.value
                break
            }
            i++
        }

        // Didn't find any wakepoint that is enabled after the current wakepoint
        // Start from the beginning
        if (wpIx == -1) {
            i = 0
            for (p in wakePoints) {
                if (i < currentWakepoint && p.value.xy != p.value.zw) {
                    wpIx = i
                    ripple = p.value
                    break
                }
                i++
            }
        }

        // Copied before the next line changes the stored vector, so the caller gets the point with
        // its previous coords intact.
        val result = ripple.copy()
        currentWakepoint = wpIx
        // Marks the point as used until onTouch moves its xy again; when nothing is found, this
        // only touches a local default vector.
        ripple.zw = ripple.xy
        return result
    }

    /**
     * Holds the output of the normals pass, valid after the first update.
     */
    fun getNormalTexture(): Texture {
        return interactiveData[2]
    }

    fun init(renderer: Renderer, fbo: FrameBuffer, size: Int, clampedCoords: Boolean, type: Type) {
        this.renderer = renderer
        this.fbo = fbo
        this.size = size
        this.clampedCoords = clampedCoords
        this.type = type

        // The define picks rain or touch behaviour inside all three shaders.
        val defines = setOf(if (type == Type.TOUCH) "TOUCH" else "RAIN")


        // init water shaders
        interactiveShaders = arrayOf(
                renderer.shaderFactory.createProgram(renderer, "water/shaders/interactive_spring.glsl", defines),
                renderer.shaderFactory.createProgram(renderer, "water/shaders/interactive_liquid.glsl", defines),
                renderer.shaderFactory.createProgram(renderer, "water/shaders/interactive_normals.glsl", defines))

        // Chooses clamp or repeat wrapping to match how convertTouchToTexCoords treats coords
        // outside the unit square.
        val wrap = if (clampedCoords) {
            0
        } else {
            32
        }

        // init render buffers
        interactiveData = arrayOf(
                TextureFactory.createTexture(renderer.textureManager, size, size, 2, wrap or 2, 2),
                TextureFactory.createTexture(renderer.textureManager, size, size, 2, wrap or 2, 2),
                TextureFactory.createTexture(renderer.textureManager, size, size, 4, wrap or 0x10, 0))
    }

    /**
     * Ignores unregistered ids, negative ids and a water layer that is not initialized yet.
     */
    fun onTouch(water: WaterLayer, p: TouchPoint, i: Int) {
        if (!wakePoints.containsKey(i)) {
            return
        }

        if (i < 0) {
            return
        }

        if (!water.isInitialized) {
            return
        }

        val touchPoint = convertTouchToTexCoords(water, p)
        val ripple = wakePoints[i] as Vector4

        // If that wakepoint was previously deactivated, reset the current and previous coords.
        // This makes sure we don't get weird connections appearing between two points if the first point
        // was previously at a different position.
        if (ripple == Vector4(DEFAULT_COORDS)) {
            ripple.xy = touchPoint // new coords
            ripple.zw = touchPoint // previous coords
            // Shifting the previous z by 2/size (two texels once scaled) makes xy differ from zw,
            // so a new point is pending right away.
            ripple.z = ripple.z + 2f / size
        } else {
            ripple.xy = touchPoint
        }
    }

    /**
     * Each new point starts at the default coords, which onTouch treats as inactive.
     */
    fun registerWakepoint(): Int {
        wakePoints += nextWakepointID to Vector4(DEFAULT_COORDS)
        nextWakepointID++
        return (nextWakepointID - 1)
    }

    fun unregisterWakepoint(id: Int) {
        wakePoints.remove(id)
    }

    /**
     * Without force, only the first call (step 0) simulates; later passes need force = true.
     */
    fun update(deltaTime: Float, time: Float, force: Boolean) {
        if (!force && step > 0) {
            return
        }

        // Step 0 reads texture 0 and writes texture 1; step 1 reads 1 and writes 0.
        val dst = (step + 1) % 2
        val src = step % 2

        // With speed 1 and deltaTime 0.01, dt is 0.8; at 0.016 it would be 1.28, so it is clamped
        // to 1.
        val dt = min(INTERACTIVE_TIME_SPEED * deltaTime * speed, 1f)

        // update water sim data
        fbo.setSize(size, size)

        // heights update
        interactiveShaders[1].use()
        interactiveShaders[1].setUniform4fv("params0", floatArrayOf(size.toFloat(), size.toFloat(), time, rainIntensity), 1)
        if (type == Type.TOUCH) {
            if (!wakePoints.isEmpty()) {
                // Two calls give two distinct pending points when there are two; coords are scaled
                // to texels, so 0.5 becomes 128 when size is 256.
                val wk = getNextWakepoint().times(Vector4(size.toFloat()))
                val wk2 = getNextWakepoint().times(Vector4(size.toFloat()))
                interactiveShaders[1].setUniform4fv("touch0", wk.toFloatArray(), 1)
                interactiveShaders[1].setUniform4fv("touch1", wk2.toFloatArray(), 1)
            } else {
                val wk = Vector4(DEFAULT_COORDS)
                interactiveShaders[1].setUniform4fv("touch0", wk.toFloatArray(), 1)
                interactiveShaders[1].setUniform4fv("touch1", wk.toFloatArray(), 1)
            }
        }
        interactiveShaders[1].setUniform4fv("dt", floatArrayOf(dt, sqrt(dt), damping, 0f), 1)
        // Tells the shader to fill in starting heights on the first pass rather than read the
        // source texture.
        interactiveShaders[1].setUniform1i("is_init", if (step == 0) 1 else 0)
        fbo.bind()
        fbo.attachTexture(0, interactiveData[dst], true)
        interactiveData[src].bind(0)
        quad.draw(FloatRect(-1f, -1f, 2f, 2f), FloatRect(0f, 0f, 1f, 1f))
        fbo.unbind()

        // normals update
        interactiveShaders[2].use()
        interactiveShaders[2].setUniform2fv("resolution", floatArrayOf(size.toFloat(), size.toFloat()), 1)
        fbo.bind()
        fbo.attachTexture(0, interactiveData[2], true)
        // Reads the heights just written in this pass, so normals match the newest state.
        interactiveData[dst].bind(1)
        quad.draw(FloatRect(-1f, -1f, 2f, 2f), FloatRect(0f, 0f, 1f, 1f))
        fbo.unbind()

        interactiveData[2].flush()

        step++
    }

    enum class Type {
        RAIN, TOUCH
    }

    companion object {
        private const val ORI_Z = 3f

        /** Horizontal stretch of texture. */
        private const val HORIZONTAL_STRETCH = 0.5f
        private const val INTERACTIVE_TIME_SPEED = 80f

        /**
         * Marks an inactive or rejected point; it is far outside the 0..1 texture range.
         */
        private const val DEFAULT_COORDS = -100f
    }
}
