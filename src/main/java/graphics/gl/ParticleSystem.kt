package graphics.gl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import rs.lib.mp.pixi.FloatRect
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Shader
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureFactory
import rs.lib.mp.pixi.TextureLoadTask

/**
 * Particles on the GPU: their state (place, age) is a row of texels, one a particle, that the
 * UPDATE program moves on each frame (drawing it anew into the other of two textures), and the
 * RENDER program draws each as a point sprite of the texture. Once started, it emits for one
 * lifetime at the rate, and is finished when the last particle has lived its lifetime.
 */
class ParticleSystem(private val renderer: Renderer) {
    enum class ShaderType { UPDATE, RENDER }

    /**
     * Indexed by ShaderType ordinal: 0 UPDATE, 1 RENDER.
     */
    private val shaders = arrayOfNulls<Shader>(2)
    private var textureTask: TextureLoadTask? = null
    /**
     * Particles, and the width in texels of each state texture; set it before the first update, as
     * the textures are made then at this size.
     */
    private var capacity = 16
    private var size = 1f
    private var rate = 1f
    private var lifetime = 1f
    private var spread = 0f
    private var blendMode = 0
    private var states: Array<Texture>? = null
    private var fbo: FrameBuffer? = null
    private val quad = QuadMesh()
    /**
     * Counts updates; its parity picks which of the two textures holds the current state.
     */
    private var step = 0
    private var started = false
    private var finished = false
    private var age = 0f
    /**
     * 16 floats, a 4x4 matrix; setTransform keeps the array it is given.
     */
    private var transform = FloatArray(16)
    /**
     * Two vec4s, as render passes it with a count of 2.
     */
    private var colorTransform = FloatArray(8)
    private var indices: NioGlBuffer? = null

    fun setShader(type: ShaderType, path: String, macros: Set<String>) {
        shaders[type.ordinal] = renderer.shaderFactory.load(renderer, path, macros)
    }

    fun setTexture(path: String, flags: Int) {
        textureTask = renderer.textureManager.loadTexture(path, flags)
    }

    fun setCapacity(value: Int) {
        capacity = value
    }

    fun setSize(value: Float) {
        size = value
    }

    /** Particles a second. */
    fun setRate(value: Float) {
        rate = value
    }

    /** Seconds a particle lives. */
    fun setLifetime(value: Float) {
        lifetime = value
    }

    /** How far apart the particles' directions spread, 0 for all straight up. */
    fun setSpread(value: Float) {
        spread = value
    }

    /** As GlApi.setBlendMode: 0 alpha, 2 additive, 3 none. */
    fun setBlendMode(value: Int) {
        blendMode = value
    }

    fun start() {
        // A restart resets the age, so emission runs again for a full lifetime.
        started = true
        finished = false
        age = 0f
    }

    fun isStarted() = started

    fun isFinished() = finished

    /** Moves the particles on by dt seconds at the time. */
    fun update(time: Float, dt: Float) {
        if (started) {
            age += dt
            // Emission stops at one lifetime, and the last particle then lives one more, so it is
            // finished at twice the lifetime: lifetime 3 s emits for 3 s and finishes after 6 s.
            if (age > 2 * lifetime) {
                started = false
                finished = true
            }
        }
        // The states are made on the first update, at the capacity of that moment.
        val states = states ?: createStates()
        val fbo = checkNotNull(fbo)
        val program = checkNotNull(shaders[ShaderType.UPDATE.ordinal])
        // Reads the state of the last step and writes the other texture, as GL cannot read a
        // texture while drawing into it.
        val src = step % 2
        val dst = (step + 1) % 2
        program.use()
        program.setUniform4fv("params", floatArrayOf(time, dt, rate, lifetime), 1)
        // The second value is 1 only while emitting (started and younger than a lifetime), else 0.
        program.setUniform4fv("params2", floatArrayOf(spread, if (started && age < lifetime) 1f else 0f, capacity.toFloat(), 0f), 1)
        fbo.bind()
        // Attached after bind, so it goes to this framebuffer.
        fbo.attachTexture(0, states[dst], false)
        states[src].bind(0)
        // Covers clip space from -1 to 1 with texture coordinates 0 to 1, so each state texel is
        // drawn once.
        quad.draw(FloatRect(-1f, -1f, 2f, 2f), FloatRect(0f, 0f, 1f, 1f))
        fbo.unbind()
        // From here step % 2 names the texture just written, which render reads.
        step++
    }

    fun setTransform(value: FloatArray) {
        transform = value
    }

    fun setColorTransform(value: FloatArray) {
        colorTransform = value
    }

    fun getRenderProgram(): Shader = checkNotNull(shaders[ShaderType.RENDER.ordinal])

    /** Draws the particles as points with the transform, the colour transform and the size. */
    fun render() {
        // Nothing is drawn before the first update has made the states.
        val states = states ?: return
        val program = getRenderProgram()
        program.use()
        program.setMatrix("transform", transform, 1)
        program.setUniform4fv("color_transform", colorTransform, 2)
        program.setUniformFloat("size", size)
        program.setUniformFloat("capacity", capacity.toFloat())
        // The state on texture unit 0, the sprite texture on unit 1.
        states[step % 2].bind(0)
        textureTask?.texture?.bind(1)
        GlApi.setBlendMode(blendMode)
        GlApi.enableVertexAttribArray(0)
        // Attribute 0 is each particle's index, one float of 4 bytes a vertex.
        GlApi.vertexAttribPointerBuffer(0, 1, GLES20.GL_FLOAT, false, 4, indices, 0)
        // One point for every particle, capacity in all.
        GlApi.drawArrays(GLES20.GL_POINTS, 0, capacity)
    }

    fun dispose() {
        states?.forEach { it.dispose() }
        states = null
        fbo?.dispose()
        fbo = null
        // The programs stay: the shader factory keeps them for every particle system of the file.
        textureTask?.texture?.dispose()
    }

    private fun createStates(): Array<Texture> {
        // Two textures, capacity texels wide and one high.
        val states = Array(2) { TextureFactory.createTexture(renderer.textureManager, capacity, 1, 4, 0, 2) }
        this.states = states
        fbo = FrameBuffer(renderer, capacity, 1).also { it.create() }
        // 4 bytes a float, one float a particle: capacity 16 takes 64 bytes.
        val buffer = ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // Particle i gets index i, 0 to capacity - 1.
        for (i in 0 until capacity) buffer.put(i.toFloat())
        indices = NioGlBuffer(buffer)
        return states
    }
}
