/*
 * Renders an animated wave data texture on the GPU. Numbered PNG frames are loaded asynchronously,
 * and each update blends two neighbouring frames through a shader into an offscreen texture via
 * the frame buffer. The expected call order is init, then recompileShaders, then update.
 * animationLoadCounter counts the frames still outstanding, and dataTexture serves the rendered
 * result only once that count reaches zero.
 */
package yo.lib.gl.effects.water.real

import graphics.gl.FrameBuffer
import graphics.gl.GlApi
import graphics.gl.PixelBuffer
import graphics.gl.QuadMesh
import rs.lib.mp.pixi.Shader
import graphics.gl.Vector4
import kotlin.math.floor
import rs.lib.mp.pixi.FloatRect
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureFactory
import rs.lib.mp.pixi.TextureLoadTask
import app.render.GlStageRenderer

class GeometricWaves {
    companion object {
        private const val GEO_WAVE_RESOLUTION = 128
        private const val NUM_GEO_TEXTURES = 64
    }

    private lateinit var renderer: GlStageRenderer
    private lateinit var fbo: FrameBuffer
    private var isInitialized = false
    private val quad = QuadMesh()

    private val geoWavesAnimation = arrayOfNulls<TextureLoadTask>(NUM_GEO_TEXTURES)
    /**
     * Starts at the frame count and drops by one per successfully finished load, so zero means
     * every current frame is ready.
     */
    private var animationLoadCounter = geoWavesAnimation.size
    private lateinit var geoWavesData: Texture
    private lateinit var geoWavesShader: Shader
    private lateinit var emptyData: Texture

    fun dispose(withData: Boolean) {
        if (withData) {
            val renderState = renderer.getShaderFactory()
            renderState.releaseShader(geoWavesShader)
            geoWavesData.dispose()
            emptyData.dispose()
        }
        for (i in 0 until geoWavesAnimation.size) {
            geoWavesAnimation[i]?.dispose()
            geoWavesAnimation[i] = null
        }
        // Resets the count so isLoaded turns false and dataTexture falls back to emptyData until a
        // new load completes.
        animationLoadCounter = NUM_GEO_TEXTURES
        isInitialized = false
    }

    val dataTexture: Texture
        get() = if (isLoaded) geoWavesData else emptyData

    fun init(renderer: GlStageRenderer, fbo: FrameBuffer) {
        this.renderer = renderer
        this.fbo = fbo
        // Each side is twice the wave resolution, so the texture is 256 by 256 with 4 channels.
        geoWavesData = TextureFactory.createTexture(renderer.getTextureManager(), GEO_WAVE_RESOLUTION * 2, GEO_WAVE_RESOLUTION * 2, 4, 0x2A, 0)

        // Single pixel texture served while the animation frames are still loading
        val emptyBuffer = PixelBuffer(1 * 1 * 4)
        emptyBuffer.put(byteArrayOf(127, 127, 255.toByte(), 255.toByte()))
        emptyBuffer.position(0)
        emptyData = TextureFactory.createTextureFromData(renderer.getTextureManager(), 1, 1, 4, emptyBuffer, 1)
    }

    val isLoaded: Boolean
        get() = animationLoadCounter == 0

    fun loadAnimationData(renderer: Renderer, path: String) {
        // Resetting the count before replacing the tasks keeps isLoaded false while the new set
        // loads.
        animationLoadCounter = geoWavesAnimation.size
        for (i in 0 until geoWavesAnimation.size) {
            val task = renderer.getTextureManager().loadTexture(path + "/anim" + i + ".png", 34)
            task.setOnFinishCallbackFun {
                // Cancelled or failed loads never decrement the counter, so isLoaded stays false
                // and the flat placeholder texture stays in use; a frame of an earlier call counts
                // for nothing.
                if (task.isCancelled() || task.getError() != null || geoWavesAnimation[i] !== task) return@setOnFinishCallbackFun
                animationLoadCounter--
            }
            geoWavesAnimation[i] = task
        }
    }

    /**
     * The first call creates the program and needs init to have set renderer. Later calls only
     * swap macros on the same shader.
     */
    fun recompileShaders(macros: Set<String>) {
        if (isInitialized) {
            geoWavesShader.setMacros(macros)
        } else {
            val renderState = renderer.getShaderFactory()
            geoWavesShader = renderState.createProgram(renderer, "water/shaders/geo_waves.glsl", macros)
            isInitialized = true
        }
    }

    fun update(params3: FloatArray, time: Float, windOffset: Vector4) {
        // Two neighbouring animation frames are blended by the fractional frame time
        val t = time * GEO_WAVE_RESOLUTION
        // The frame index wraps every NUM_GEO_TEXTURES steps. For example, time 0.3 gives t =
        // 38.4, frames 38 and 39, and a blend weight of 0.4. Time 0.5 gives t = 64, which wraps to
        // frames 0 and 1.
        val frame1 = floor(t).toInt() % NUM_GEO_TEXTURES
        val frame2 = (frame1 + 1) % NUM_GEO_TEXTURES
        val frame1Time = t - floor(t)

        geoWavesShader.use()
        geoWavesShader.setUniformFloat("geo_frame_time", frame1Time)
        geoWavesShader.setUniformVec("params3", params3, 1)
        geoWavesShader.setUniformVec("offset", windOffset.asArray(), 1)

        // Before loading finishes, no frame textures are bound and the shader draws with whatever
        // occupies units 0 and 1.
        if (isLoaded) {
            val texture1 = checkNotNull(geoWavesAnimation[frame1]?.texture)
            val texture2 = checkNotNull(geoWavesAnimation[frame2]?.texture)
            texture1.bind(0)
            texture2.bind(1)
        }

        // The frame buffer is sized to the target texture before binding so the whole texture is
        // covered.
        fbo.setSize(geoWavesData.width, geoWavesData.height)
        fbo.bind()
        fbo.attachTexture(0, geoWavesData, true)

        val gl = GlApi
        // Blending and scissoring are switched off so the quad overwrites every texel instead of
        // mixing with or clipping the previous frame.
        gl.disable(gl.blend())
        gl.disable(gl.scissorTest())

        // The quad spans clip space from -1 to 1 and maps texture coordinates 0 to 1 across it.
        quad.draw(FloatRect(-1f, -1f, 2f, 2f), FloatRect(0f, 0f, 1f, 1f))

        fbo.unbind()
        geoWavesData.markContentChanged()
    }
}
