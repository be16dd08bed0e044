/*
 * Renders an animated water or ice surface over a landscape view as one shader-drawn quad. The
 * layer picks a state from the season and the showIce flag, clones the manifest's water config for
 * that state, and rebuilds the shader macros whenever a show flag or the state changes. Sky,
 * weather, fog and wind are turned into uniform arrays by reflectSky and setWindSpeed; doRender
 * then advances time and wind offsets, updates the wave and ripple simulations, binds the textures
 * and draws the quad. doInit must run before rendering, because it creates the uniform arrays,
 * dummy textures, frame buffer and shaders that the other methods read.
 */
package yo.lib.gl.effects.water.real

import graphics.gl.FrameBuffer
import graphics.gl.GlApi
import graphics.gl.PixelBuffer
import graphics.gl.QuadMesh
import rs.lib.mp.pixi.Shader
import graphics.gl.Vector2
import graphics.gl.Vector3
import graphics.gl.Vector4
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt
import landscape.Fog
import yo.lib.mp.gl.landscape.core.LandscapeContext
import core.Logger
import math.MathUtils
import app.render.GlStageRenderer
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.FloatRect
import rs.lib.mp.pixi.TextureFactory
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TouchPoint
import yo.lib.mp.gl.landscape.core.Sky
import yo.lib.mp.gl.core.CachedTextureTask
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.RenderTexture as LandscapeView
import yo.lib.mp.model.landscape.WaterConfig

/**
 * The constructor takes the landscape view that supplies the water manifest, the sky, the light
 * sampling and the play state.
 */
class WaterLayer(val landscapeView: LandscapeView) : GlDisplayObject() {
    lateinit var reflection: LandscapeReflection

    private var quad = QuadMesh()

    /**
     * Holds one texture load task per TextureType, indexed by its x value; NUM.x gives the size of
     * 4.
     */
    private val textures: Array<TextureLoadTask?> = arrayOfNulls(TextureType.NUM.x)

    /**
     * Holds two shader slots: index 0 for the water shader (LIQUID or UNKNOWN) and index 1 for the
     * ice shader.
     */
    private val shaders = arrayOfNulls<Shader>(State.entries.size - 1)

    private var shader: Shader? = null

    /**
     * UNKNOWN only until chooseState runs; doInit resets it to UNKNOWN so that the first
     * chooseState always takes a new config clone.
     */
    var state = State.UNKNOWN
        private set

    private var width = 0f

    private var height = 0f

    /**
     * x and y hold the renderer size in pixels; z and w hold the landscape view's width/height and
     * height/width ratios.
     */
    var resolution = Vector4(0f, 0f, 1f, 1f)

    internal lateinit var rot: Vector4

    /**
     * Animation seconds that advance only while the landscape plays or simulated time is set;
     * passed to the ripple updates.
     */
    private var globalTime = 0f

    /**
     * Wall or simulated seconds seen by the previous frame, so that doRender can take a delta
     * between frames.
     */
    private var lastTimeSec = 0f

    /**
     * Uniform "params": camY, angleX, normalized wind speed (written by setWindSpeed) and biasY.
     */
    internal lateinit var params: FloatArray

    /**
     * Uniform "params2": dirZ, Fresnel F0, wave height and opacity, the last three rescaled by
     * setWindSpeed.
     */
    internal lateinit var params2: FloatArray

    /**
     * Uniform "params3": lengthy and smooth reflections, low-frequency wave height (cleared per
     * frame while geo waves are not loaded) and low-frequency wave frequency.
     */
    internal lateinit var params3: FloatArray

    /**
     * Uniform "params4": low-frequency choppiness, reflection percent and the two wave
     * frequencies.
     */
    internal lateinit var params4: FloatArray

    /**
     * Uniform "params5": foam factors, written only in LIQUID while foam is visible.
     */
    internal lateinit var params5: FloatArray

    /**
     * xyz hold the fog color and w holds the fog density computed by setFog.
     */
    private var fogParams = Vector4(1f, 1f, 1f, 0f)

    /**
     * Uniform "fog_params2": unitsToMeters, the fog distance around the light, the flipped horizon
     * row and the distance falloff from setFog.
     */
    private lateinit var fogParams2: FloatArray

    /**
     * Light x, flipped y, disc radius and direct light intensity scaled by sky clearness and
     * nonMetal.
     */
    private var sunParams = floatArrayOf(0f, 0f, 0f, 0f)

    private var sunColor = Vector4(1f)

    private var daytimeColor = Vector4(1f)

    private var ambientColor = Vector4(1f)

    private var skyClearness = 1f

    private var uvRatio = Vector2()

    /**
     * Wakepoint id of the active touch on interactiveTouch; -1 means no touch has been registered.
     */
    private var touchID = -1

    private val tempPoint = TouchPoint()

    private var waveFrequency = Vector2()

    private var waterColor = Vector4(1f)

    /**
     * xy accumulate the wind drift of the main waves and wrap at 27; zw accumulate the
     * low-frequency drift and wrap at 1.
     */
    var windOffset = Vector4()

    /**
     * Normalized wind speed remapped by setWindSpeed into the range 0.03..1; it drives most
     * weather-dependent uniforms.
     */
    private var windSpeedNorm = 0f

    /**
     * Flow direction in which the wind offsets move; a FIXED flow type takes it from the config
     * and keeps it.
     */
    var windDir = Vector2(1f, 0f)

    /**
     * Reflection weight from getNonMetal; 1 for ice, and for liquid it is lowered toward the eased
     * wind value as the sky clears.
     */
    private var nonMetal = 0f

    private lateinit var rippleDummy: Texture

    private lateinit var transparentDummy: Texture

    private var interactiveRain = InteractiveRipple()

    var interactiveTouch = InteractiveRipple()

    private var geoWaves = GeometricWaves()

    /**
     * A 256×256 frame buffer shared by the geometric waves and both ripple simulations.
     */
    private lateinit var fbo: FrameBuffer

    /**
     * x is the low-frequency wave phase and y the main wave phase; doRender keeps each in [0, 1).
     */
    var time = Vector2()

    /**
     * Each show flag below changes the macro set; once the layer is initialized, the setter posts
     * a shader rebuild to the renderer instead of rebuilding inside the caller.
     */
    var showDeepWater = false
        set(value) {
            field = value
            if (isInitialized) {
                renderer.post { recompileShaders() }
            }
        }

    var showInteractiveWater = false
        set(value) {
            field = value
            if (isInitialized) {
                renderer.post { recompileShaders() }
            }
        }

    var showSSS = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.post { recompileShaders() }
            }
        }

    var showBeach = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.post { recompileShaders() }
            }
        }

    var showIce = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.post { recompileShaders() }
            }
        }

    var showLocalFoam = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.post { recompileShaders() }
            }
        }

    var showGlobalFoam = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.post { recompileShaders() }
            }
        }

    var showFoamShadow = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.post { recompileShaders() }
            }
        }

    var showSnow = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.post { recompileShaders() }
            }
        }

    /**
     * A per-state clone of config that setWindSpeed mutates; config keeps the base values, so
     * repeated wind updates scale from the same numbers instead of compounding.
     */
    private lateinit var currentConfig: WaterConfig

    /**
     * Wall-clock milliseconds at which doInit finished; animation time is measured from here.
     */
    var timeStart: Long = 0L

    /**
     * When non-zero, it replaces the wall clock in doRender and keeps the animation advancing even
     * while the landscape is paused.
     */
    var simulatedTimeMillis: Long = 0L

    private val onStageResize: EventListener<Any>

    var isInitialized = false
        private set

    /**
     * A newly set controller plays only when the water is liquid, the landscape plays and the
     * layer is on a stage.
     */
    var soundController: OceanSoundController? = null
        set(value) {
            field = value
            value?.isPlay = (isSoundPlaying() && stage != null)
        }

    var waterMaskTexture: Texture? = null

    var photoTexture: Texture? = null

    init {
        name = "waterLayer"
        setSize(200f, 200f)
        isInteractive = true

        // Keeps the resolution orientation in line with the stage orientation
        onStageResize = object : EventListener<Any> {
            // The check fails if the listener fires while the layer is off a stage; doStageRemoved
            // removes it for that reason.
            override fun onEvent(value: Any?) {
                val stage = checkNotNull(this@WaterLayer.stage)
                if (
                    (stage.isPortraitOrientation && resolution.x > resolution.y) ||
                            (!stage.isPortraitOrientation && resolution.x < resolution.y)
                ) {
                    // yxwz swaps the pixel size and the aspect ratios together, e.g. (1920, 1080,
                    // 1.78, 0.56) in portrait becomes (1080, 1920, 0.56, 1.78).
                    resolution = resolution.yxwz()
                }
            }
        }
    }

    /**
     * Syncs the state and sky-derived uniforms once loading is done; reflectSky does nothing until
     * GL is initialized.
     */
    fun afterPreload() {
        reflectSky()
    }

    /**
     * Throws when the landscape manifest has no water section.
     */
    val config: WaterConfig
        get() = checkNotNull(landscapeView.info.manifest.water)

    /**
     * Ice is chosen only in winter with showIce on, and it also starts the ice and noise texture
     * loads; otherwise the foam texture is loaded. loadTexture skips tasks that are running or
     * have succeeded, so calling this repeatedly is cheap.
     */
    private fun chooseState() {
        if (landscapeContext.season.seasonId == "winter" && this.showIce) {
            loadTexture(TextureType.ICE, "water/ice_0.jpg", 44)
            loadTexture(TextureType.NOISE, "water/noise_0.jpg", 60)
            val newState = State.ICE
            // An unchanged state keeps the existing currentConfig together with any wind-derived
            // changes made to it.
            if (state == newState) {
                return
            }
            state = newState
            // The clone lets setIceParameters and setWindSpeed modify values without touching the
            // manifest config.
            val clone = config.clone()
            currentConfig = clone
            clone.setIceParameters()
        } else {
            loadTexture(TextureType.FOAM, "water/foam_0.jpg", 44)
            val newState = State.LIQUID
            if (state == newState) {
                return
            }
            state = newState
            currentConfig = config.clone()
        }
        // Sound follows the state only when the state changed; the early returns above skip it.
        soundController?.isPlay = isSoundPlaying()
    }


    /**
     * Frees all GL resources that doInit created; the ripples are disposed under the same flag
     * that doInit used to initialize them.
     */
    private fun drop() {
        geoWaves.dispose(isGlInitialized())
        if (showInteractiveWater) {
            interactiveRain.dispose()
            interactiveTouch.dispose()
        }
        rippleDummy.dispose()
        transparentDummy.dispose()

        fbo.dispose()

        renderer.shaderFactory.releaseShader(shaders[0])
        renderer.shaderFactory.releaseShader(shaders[1])
        shaders.fill(null)
        shader = null
    }

    /**
     * Returns null while the load task is missing, still running or failed, so callers fall back
     * to a dummy texture.
     */
    private fun getTexture(i: Int): Texture? {
        val task = textures[i]
        return if (task == null || !task.isSuccess) {
            null
        } else task.texture
    }

    /**
     * Infix calls are evaluated left to right, so this reads (global or local) and allowFoam.
     */
    private fun isFoamVisible() = showGlobalFoam or showLocalFoam and currentConfig.allowFoam

    private fun isSoundPlaying() = landscapeView.landscape.isPlay && state == State.LIQUID

    private fun onLandscapePlayChange(event: Any?) {
        soundController?.isPlay = isSoundPlaying()
        reflectSky()
    }

    private fun onSkyChange(event: DataEvent?) {
        reflectSky()
    }

    /**
     * Recomputes every sky-, weather- and light-dependent uniform, and recompiles shaders when the
     * state flips; doInit, stage attach, sky changes and play changes all call it.
     */
    private fun reflectSky() {
        if (!isGlInitialized()) {
            return
        }
        val oldState = state
        chooseState()
        if (oldState != state) {
            recompileShaders()
        }
        // Squared clearness falls faster than the overcast phase rises, e.g. an overcast phase of
        // 0.5 gives 0.25.
        skyClearness = (1.0f - landscapeContext.weather.sky.overcastTransitionPhase).pow(2.0f)
        val horizonLevelUnits = landscapeView.horizonY
        skyModel.getSunPoint(tempPoint)
        // Half the scaled sun size; the moon radius replaces it at night.
        var radius = skyModel.sunSize * skyModel.scale / 2f
        // The sun counts as visible while it is above the horizon line
        val isDay = tempPoint.y - 0.9f * radius < localToGlobal(
            TouchPoint(
                0f,
                landscapeView.info.manifest.horizonLevel
            )
        ).y
        val color: Int
        val directLight: Float
        if (isDay) {
            skyModel.getSunPoint(tempPoint)
            color = skyModel.sunColor
            directLight = landscapeView.getLightIntensity(tempPoint.x, tempPoint.y, radius)
        } else {
            skyModel.getMoonPoint(tempPoint)
            radius = skyModel.moonSize * skyModel.scale / 2f
            color = 0xffffff
            directLight = landscapeView.getLightIntensity(tempPoint.x, tempPoint.y, radius)
        }
        val wind = landscapeContext.weather.wind
        setWindSpeed(abs(landscapeContext.windSpeed))
        if (!wind.direction.value.isInfinite() && !wind.direction.value.isNaN()) {
            setWindDirection(wind.direction.value)
        } else {
            setWindDirection(-90f)
        }
        // Equals radius when the light sits on the horizon and falls to 0 once the light is
        // radius/0.75 or more away from it, e.g. half a radius away gives sqrt(0.625)·radius ≈
        // 0.79·radius.
        val fogDistance: Float =
            sqrt(max(1 - abs(tempPoint.y - horizonLevelUnits) / radius * 0.75f, 0f)) * radius
        setFog(landscapeContext.fog.distance)
        setFogColor(landscapeContext.fog.color)
        fogParams2[1] = fogDistance
        fogParams2[2] =
            localToGlobal(TouchPoint(0f, currentConfig.horizonLevel)).y
        // Converts the top-down global row into a bottom-up row, e.g. row 0 at a height of 1080
        // becomes 1079; sunParams[1] is flipped the same way.
        fogParams2[2] = resolution.y - fogParams2[2] - 1f
        val precipitation = landscapeContext.weather.sky.precipitation
        // A large negative value marks "no rain"; it is replaced only for rain with a density
        // above 1e-4.
        interactiveRain.rainIntensity = -100f
        if (precipitation.isRain) {
            val density = precipitation.resolveDensity()
            if (density > 1.0E-4f) {
                interactiveRain.rainIntensity = density
            }
        }
        // At night the tint is white instead of the landscape light color.
        val sungleam =
            if (landscapeView.info.isNight) Vector3(1f) else Vector3(landscapeContext.light.color)
        if (this.state == State.LIQUID) {
            val fogColor = Vector3(landscapeContext.fog.color)
            waterColor.xyz = Vector3(currentConfig.color)
            waterColor.xyz = waterColor.xyz.mul(sungleam)
            // Liquid blends 40% of the tinted water color with 24% of the fog color, e.g. a
            // channel of 0.5 with fog 0.5 gives 0.2 + 0.12 = 0.32.
            waterColor.xyz = waterColor.xyz.scale(0.39999998f).plus(fogColor.scale(0.24000001f))
        } else {
            waterColor.xyz = Vector3(currentConfig.color)
            waterColor.xyz = waterColor.xyz.mul(sungleam)
        }
        // Squares each channel, e.g. 0.32 becomes 0.1024.
        waterColor.xyz = waterColor.xyz.mul(waterColor.xyz)
        daytimeColor.xyz = sungleam
        nonMetal = getNonMetal()
        sunParams[0] = tempPoint.x
        sunParams[1] = resolution.y - tempPoint.y - 1f
        sunParams[2] = radius
        // With a fully clear sky and a nonMetal of 1, this is the raw direct light.
        sunParams[3] = directLight * skyClearness * nonMetal
        sunColor.xyz = Vector3(color)
        sunColor.w = skyClearness
        // w flags whether the light is the sun (1) or the moon (0).
        ambientColor = Vector4(sungleam, if (isDay) 1f else 0f)
    }

    /**
     * Texture tasks are disposed unconditionally, but GL objects only while GL is initialized.
     */
    override fun doDispose() {
        for (texture in textures) {
            if (texture == null) {
                continue
            }
            texture.dispose()
        }
        if (isGlInitialized()) {
            drop()
        }
        soundController?.dispose()
        super.doDispose()
    }

    /**
     * The order matters: chooseState must create currentConfig before the param arrays are filled,
     * and setWindSpeed, setFog and reflectSky need those arrays.
     */
    override fun doInit() {
        GlApi.checkError("WaterLayer.doInit() 1")
        // Re-initialization first releases the previous GL resources.
        if (isInitialized) {
            drop()
        }
        // The projection height comes from the mask's scaled height when there is a mask,
        // otherwise from the landscape view height.
        val mask: Texture? = waterMaskTexture
        val projectionHeight: Int
        if (mask != null) {
            projectionHeight = (mask.height * mask.scale).toInt()
        } else {
            projectionHeight = landscapeView.height
        }
        // Computes the projection on the shared config before chooseState clones it, so the clone
        // inherits the computed projection.
        config.computeProjection(projectionHeight)
        state = State.UNKNOWN
        chooseState()
        GlApi.checkError("WaterLayer.doInit() 2")
        params = floatArrayOf(
            currentConfig.camY,
            currentConfig.angleX,
            0.0f,
            currentConfig.biasY
        )
        params2 = floatArrayOf(
            currentConfig.dirZ,
            currentConfig.fresnelF0,
            currentConfig.waveHeight,
            currentConfig.opacity
        )
        params3 = floatArrayOf(
            currentConfig.lengthyReflections,
            currentConfig.smoothReflections,
            0.0f,
            currentConfig.lfWaveFrequency
        )
        params4 = floatArrayOf(
            currentConfig.lfWaveChoppy,
            currentConfig.reflectionPercent,
            waveFrequency.x,
            waveFrequency.y
        )
        params5 = floatArrayOf(0f, 0f, 0f, 0f)
        rot = Vector4.rotation(currentConfig.angleX)
        val gw = landscapeView.width.toFloat()
        val gh = landscapeView.height.toFloat()
        // Pixel size of the renderer; onStageResize may later swap it to match orientation.
        resolution.x = renderer.width.toFloat()
        resolution.y = renderer.height.toFloat()
        resolution.z = gw / gh
        resolution.w = gh / gw
        fogParams2 = floatArrayOf(
            currentConfig.unitsToMeters,
            0f,
            0f,
            1f
        )
        windOffset = Vector4(0f, 0f, 0f, 0f)
        time = Vector2(0f, 0f)
        // FIXED flow uses the configured direction, and setWindDirection will not overwrite it.
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            windDir = currentConfig.flowDirection
        }
        // Placeholder wind and fog values, replaced by the reflectSky call below.
        setWindSpeed(1f)
        setFog(50000f)
        // A single RGBA pixel buffer fills both 1×1 dummy textures; position(0) rewinds it before
        // each upload.
        val rippleDummyData = PixelBuffer(4)
        rippleDummyData.put(byteArrayOf(0x7F.toByte(), 0x7F.toByte(), 0xFF.toByte(), 0xFF.toByte()))
        rippleDummyData.position(0)
        rippleDummy = TextureFactory.createTexture(
            renderer.textureManager,
            1,
            1, 4, rippleDummyData, 1
        )
        // Rewrites the same buffer with four zero bytes for the transparent fallback used for
        // missing foam, ice and noise textures.
        rippleDummyData.put(byteArrayOf(0, 0, 0, 0))
        rippleDummyData.position(0)
        transparentDummy = TextureFactory.createTexture(
            renderer.textureManager,
            1,
            1, 4, rippleDummyData, 1
        )
        GlApi.checkError("WaterLayer.doInit() 3")
        // All wave and ripple simulations render through this one buffer.
        fbo = FrameBuffer(renderer, 256, 256)
        fbo.create()
        val glRenderer = renderer as GlStageRenderer
        geoWaves.init(glRenderer, fbo)
        GlApi.checkError("WaterLayer.doInit() 4")
        if (showInteractiveWater) {
            interactiveRain.init(
                glRenderer,
                fbo,
                256,
                false,
                InteractiveRipple.Type.RAIN
            )
            with(interactiveRain) { damping = 0.96f; scale = 0.8f }
            interactiveTouch.init(
                glRenderer,
                fbo,
                512,
                true,
                InteractiveRipple.Type.TOUCH
            )
            with(interactiveTouch) { damping = 0.99f; speed = 0.5f; scale = 0.1f }
            // NEAR water scales the touch ripples with the camera height, e.g. camY 2 gives 0.125.
            if (currentConfig.type == WaterConfig.Type.NEAR) {
                interactiveTouch.scale = 0.25f / currentConfig.camY
            }
            interactiveTouch.offset = interactiveTouch.getBestTextureOffset(this)
        }
        GlApi.checkError("WaterLayer.doInit() 5")
        recompileShaders()
        reflectSky()
        GlApi.checkError("WaterLayer.doInit()")
        timeStart = System.currentTimeMillis()
        lastTimeSec = 0.0f
        // Set last, so that show-flag setters triggered during init do not post rebuilds.
        isInitialized = true
    }

    /**
     * Every motion event is consumed, and its position is normalized to 0..1 of the landscape view
     * before it reaches the touch ripples.
     */
    override fun doMotion(e: RsMotionEvent) {
        tempPoint.set(e.x, e.y)

        e.consumed = true
        // The conversion writes back into tempPoint, so local is that same object.
        val local = globalToLocal(tempPoint, tempPoint)
        local.x /= landscapeView.width.toFloat()
        local.y /= landscapeView.height.toFloat()
        when {
            e.isDown() -> {
                // A new press replaces the previous wakepoint.
                if (touchID != -1) {
                    interactiveTouch.unregisterWakepoint(touchID)
                }
                touchID = interactiveTouch.registerWakepoint()
                interactiveTouch.onTouch(this, local, touchID)
            }
            e.isMove() -> {
                interactiveTouch.onTouch(this, local, touchID)
            }
            else -> {
                // Any event that is neither down nor move ends the touch.
                interactiveTouch.unregisterWakepoint(touchID)
            }
        }
    }

    /**
     * Each frame advances time and wind from a clamped delta, updates the simulations, then binds
     * uniforms and textures and draws one quad covering the mask rectangle.
     */
    override fun doRender(transform: FloatArray) {
        val playing = landscapeView.landscape.isPlay
        val includeToAnimationTime = playing || this.simulatedTimeMillis != 0L
        val simTime = simulatedTimeMillis
        // Seconds since timeStart, taken from simulated time when it is set, otherwise from the
        // wall clock.
        val timeRaw = ((if (simTime == 0L) System.currentTimeMillis() else simTime) - timeStart).toFloat() / 1000f
        // While paused the delta is 0, but lastTimeSec still moves, so resuming does not jump by
        // the paused span.
        val delta = if (includeToAnimationTime) timeRaw - lastTimeSec else 0f
        lastTimeSec = timeRaw
        globalTime = globalTime + delta
        // Layer width as a share of the renderer width, e.g. a 1000-wide layer on a 1000-wide
        // renderer gives 1.
        uvRatio.v[0] = width / renderer.width.toFloat()
        // Height ratio corrected for aspect, e.g. a 1000×500 layer on a 1000×2000 renderer gives
        // 1000·500/(2000·1000) = 0.25.
        uvRatio.v[1] = renderer.width.toFloat() * height / (renderer.height.toFloat() * width)
        time.x = time.x + currentConfig.waterSpeedLf * delta
        time.y = time.y + currentConfig.waterSpeed * delta
        // Subtracting the floor keeps each phase in [0, 1) even when negative, e.g. -0.25 becomes
        // 0.75.
        time.x = time.x - floor(time.x)
        time.y = time.y - floor(time.y)
        val geoWaveSpeed: Float =
            if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
                0.1f / currentConfig.unitsToMeters
            } else {
                0.0f
            }
        // xy move by the main wind speed and zw by the low-frequency speed, both along windDir;
        // FIXED flow adds a constant drift.
        windOffset = windOffset.plus(
            Vector4(
                windDir.times((currentConfig.windSpeed + geoWaveSpeed) * delta),
                windDir.times((currentConfig.lfWindSpeed + geoWaveSpeed) * delta)
            )
        )
        // Kotlin's % keeps the sign of the dividend, so negative offsets stay in (-27, 0] and (-1,
        // 0].
        windOffset.x = windOffset.x % 27.0f
        windOffset.y = windOffset.y % 27.0f
        windOffset.z = windOffset.z % 1.0f
        windOffset.w = windOffset.w % 1.0f
        // Inverse of the half-width scaled by the transform's x scale; a layer exactly filling
        // clip space gives 1, and then offsetX is 0.
        val ratio = 1.0f / (width * 0.5f * transform[0])
        val offsetX = 0.5f *
            ((-transform[12] - 1.0f) / max((2.0f / ratio) - 2.0f, 1.0E-8f) * 2.0f - 1.0f) *
            (1.0f - ratio)
        // Vertical offset from the transform's y translation, less the aspect-corrected height.
        val offsetY = (0.5f * transform[13] + 0.5f) - (uvRatio.v[1] / ratio)
        GlApi.disable(GlApi.blend())
        GlApi.disable(GlApi.scissorTest())
        if (showInteractiveWater) {
            interactiveRain.update(delta, globalTime, includeToAnimationTime)
            interactiveTouch.update(delta, globalTime, includeToAnimationTime)
        }
        // A per-frame copy, so clearing the low-frequency height while geo waves load leaves the
        // stored value intact.
        val params3 = this.params3.clone()
        if (!geoWaves.isLoaded) {
            params3[2] = 0.0f
        }
        geoWaves.update(params3, time.x, windOffset)
        GlApi.enable(GlApi.scissorTest())

        val sh = checkNotNull(shader)
        sh.bind()

        sh.setUniform4fv("resolution", resolution.v, 1)

        sh.setUniform4fv(
            "touch",
            floatArrayOf(
                offsetX,
                (-ratio) * offsetY,
                ratio,
                interactiveTouch.offset.y
            ), 1
        )

        sh.setUniform2fv("uv_ratio", uvRatio.v, 1)

        sh.setUniform4fv("params", params, 1)
        sh.setUniform4fv("params2", params2, 1)
        sh.setUniform4fv("params3", params3, 1)
        sh.setUniform4fv("params4", params4, 1)
        // params5 is set only when the foam macros can be present.
        if (isFoamVisible()) {
            sh.setUniform4fv("params5", params5, 1)
        }
        if (showInteractiveWater && this.state == State.LIQUID) {
            sh.setUniform4fv(
                "params6",
                floatArrayOf(
                    interactiveRain.scale,
                    interactiveTouch.scale,
                    0.0f,
                    0.0f
                ), 1
            )
        }
        sh.setUniform4fv("color", waterColor.v, 1)
        if (sh.macros.contains("USE_REAL_REFLECTION")) {
            sh.setUniform4fv("daytime_color", daytimeColor.v, 1)
        }
        sh.setUniformMatrix2fv("rotation", rot.v, 1)
        sh.setUniform4fv("offset", windOffset.v, 1)

        sh.setUniform4fv("fog_params", fogParams.v, 1)
        sh.setUniform4fv("fog_params2", fogParams2, 1)

        sh.setUniform4fv("sun_params", sunParams, 1)
        sh.setUniform4fv("sun_color", sunColor.v, 1)
        sh.setUniform4fv("ambient", ambientColor.v, 1)

        if (this.state == State.LIQUID) {
            sh.setUniform2fv("time", time.v, 1)
        }
        // Texture units 0–7 must match the samplers in the shader; the units 3 and 4 carry
        // different textures for liquid and ice.
        if (reflection.isEnabled()) {
            reflection.texture.validate()
            reflection.texture.bind(0)
        }
        waterMaskTexture?.bind(1)
        // The loaded ripple texture is used once its task has succeeded, the dummy until then
        val rippleTask = textures[TextureType.RIPPLE.x]
        val rippleTexture: Texture = if (
            (rippleTask != null) && rippleTask.isSuccess
        ) {
            textures[TextureType.RIPPLE.x]?.texture as Texture
        } else {
            rippleDummy
        }
        rippleTexture.bind(2)
        if (this.state == State.LIQUID) {
            geoWaves.dataTexture.bind(3)
            val foamTexture: Texture =
                getTexture(TextureType.FOAM.x) ?: transparentDummy
            foamTexture.bind(4)
            if (showInteractiveWater) {
                interactiveRain.getNormalTexture().bind(5)
                interactiveTouch.getNormalTexture().bind(6)
            }
            photoTexture?.bind(7)
        } else {
            val iceTexture: Texture =
                getTexture(TextureType.ICE.x) ?: transparentDummy
            iceTexture.bind(3)
            val noiseTexture: Texture =
                getTexture(TextureType.NOISE.x) ?: transparentDummy
            noiseTexture.bind(4)
        }
        // Scales the reflection rectangle's height to the layer's aspect on screen.
        val aspectCorrection = uvRatio.v[1] / ratio
        val reflectionRect =
            Vector4(0f, 0f, 1f, aspectCorrection)
        val water = checkNotNull(landscapeView.info.water)
        val maskRect = water.maskRect
            ?: FloatRect(0.0f, 0.0f, 1.0f, 1.0f)
        // Maps the mask rectangle into the reflection rectangle, flipping y through 1 - y and
        // shifting by the view offsets.
        val worldGeoRect = Vector4(
            reflectionRect.get(0) + ((reflectionRect.get(2) - reflectionRect.get(
                0
            )) * maskRect.x) - offsetX,
            reflectionRect.get(1) + ((reflectionRect.get(3) - reflectionRect.get(
                1
            )) * (1.0f - maskRect.y)) + offsetY,
            reflectionRect.get(0) + ((reflectionRect.get(2) - reflectionRect.get(
                0
            )) * maskRect.right) - offsetX,
            reflectionRect.get(1) + ((reflectionRect.get(3) - reflectionRect.get(
                1
            )) * (1.0f - maskRect.bottom)) + offsetY
        )
        // Scales the rectangle by ratio around the center, e.g. 0 with ratio 2 becomes -0.5.
        worldGeoRect.xyzw =
            worldGeoRect.xyzw.minus(0.5f).times(ratio).add(0.5f)
        // Texture coordinates 0..1 mapped to clip space -1..1
        val texRect = worldGeoRect.times(2.0f).minus(1.0f)
        GlApi.enable(GlApi.blend())
        GlApi.blendFunc(
            GlApi.srcAlpha(),
            GlApi.oneMinusSrcAlpha()
        )
        // The same rectangle as clip-space geometry and as texture coordinates, each given as
        // origin plus size.
        val rectMesh = FloatRect(texRect.get(0), texRect.get(1), texRect.get(2) - texRect.get(0), texRect.get(3) - texRect.get(1))
        val rectTex = FloatRect(worldGeoRect.get(0), worldGeoRect.get(1), worldGeoRect.get(2) - worldGeoRect.get(0), worldGeoRect.get(3) - worldGeoRect.get(1))
        quad.draw(rectMesh, rectTex)
    }

    /**
     * Subscriptions made here are paired with the removals in doStageRemoved.
     */
    override fun doStageAdded() {
        skyModel.onChange.subscribe(::onSkyChange)
        landscapeView.landscape.onPlayChange.subscribe(::onLandscapePlayChange)
        checkNotNull(stage).onResize.add(onStageResize)
        soundController?.isPlay = isSoundPlaying()
        reflectSky()
    }

    override fun doStageRemoved() {
        checkNotNull(stage).onResize.remove(onStageResize)
        soundController?.isPlay = false
        skyModel.onChange.unsubscribe(::onSkyChange)
        landscapeView.landscape.onPlayChange.unsubscribe(::onLandscapePlayChange)
    }

    /**
     * Ice always returns 1; for liquid, a clear sky pulls the value toward the eased wind speed,
     * which is clamped to at most 0.17, and a fully overcast sky gives 1.
     */
    private fun getNonMetal() =
        if (state == State.LIQUID) 1.0f - (1.0f - MathUtils.easeInOut(MathUtils.clamp(windSpeedNorm, 0.0f, 0.17f))) * skyClearness else 1.0f

    /**
     * Ignored once the landscape view is disposed.
     */
    fun loadGeoWavesAnimationData(path: String) {
        Logger.debug("WaterLayer.loadGeoWavesAnimationData($path)")
        if (landscapeView.isDisposed) {
            return
        }
        geoWaves.loadAnimationData(landscapeView.renderer, path)
    }

    /**
     * Tasks that failed are replaced on the next call, so a later call retries them.
     */
    fun loadTexture(type: TextureType, path: String, intervalMs: Int = 42) {
        val task = textures[type.x]
        if (task != null && (task.isRunning || task.isSuccess)) {
            return
        }
        Logger.debug("WaterLayer.loadTexture($type, $path)")
        if (type == TextureType.RIPPLE) {
            val textureManager = landscapeView.renderer.textureManager
            textures[type.x] = textureManager.requestTexture(landscapeView.renderer, path, intervalMs)
        } else {
            // Non-ripple textures go through a cached task and are uploaded on the render thread
            // after a successful load.
            val loadTask = CachedTextureTask(renderer, path, 604800000L)
            loadTask.intervalMs = intervalMs
            textures[type.x] = loadTask
            loadTask.onFinishSignal.listen(object : EventListener<Event> {
                override fun onEvent(value: Event?) {
                    if (!loadTask.isSuccess) {
                        return
                    }
                    val texture = loadTask.requireTexture()
                    // The upload is deferred to the renderer, and skipped if the texture was
                    // disposed in the meantime.
                    this@WaterLayer.renderer.execute {
                        if (texture.isDisposed) return@execute
                        texture.upload()
                    }
                }
            })
            loadTask.start()
        }
    }

    /**
     * Ocean uses a density factor of 2 and other water types 5; distances above 3700 are capped,
     * and the density uses the larger of the values for 7000 and for the capped distance.
     */
    fun setFog(distance: Float) {
        val densityFactor = if (currentConfig.type == WaterConfig.Type.OCEAN) 2.0f else 5.0f
        val cappedDistance = min(distance, 3700.0f)
        val density =
            max(Fog.computeDensity(7000.0f), Fog.computeDensity(cappedDistance)) * densityFactor
        fogParams.set(3, density)
        // Distance falloff: 3700 or more gives 1, and 37 gives 0.01^0.1 ≈ 0.63.
        fogParams2[3] =
            (cappedDistance / 3700.0f).pow(0.1f)
    }

    fun setFogColor(color: Int) {
        fogParams.xyz = Vector3(color)
    }

    /**
     * Keeps the hit rectangle at the layer size, creating it on first use.
     */
    fun setSize(width: Float, height: Float) {
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        val hit = hitRect
        if (hit != null) {
            hit.width = width
            hit.height = height
        } else {
            hitRect = FloatRect(0f, 0f, this.width, this.height)
        }
    }

    /**
     * FIXED flow ignores weather wind; other types rotate (0, -1) by the given degrees, push x by
     * ±0.5 away from zero, and normalize.
     */
    fun setWindDirection(degrees: Float) {
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            return
        }
        // E.g. at 0 degrees with rotation as identity, x is 0, so +0.5 is added, giving (0.5, -1)
        // ≈ (0.447, -0.894) after normalizing.
        windDir = Vector2(0.0f, -1.0f).rotate(degrees)
        windDir = windDir.plus(Vector2(if (windDir.x < 0.0f) -0.5f else 0.5f, 0.0f))
        windDir.normalize()
        // SEMICIRCLE flow removes the part of the direction that points against flowDirection and
        // renormalizes the rest.
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.SEMICIRCLE) {
            val along = currentConfig.flowDirection.dot(windDir)
            if (along < 0.0f) {
                windDir = windDir.minus(currentConfig.flowDirection.times(along))
                windDir.normalize()
            }
        }
    }

    /**
     * Turns a wind speed into the state's wave, reflection, opacity and foam uniforms; it writes
     * into the param arrays, so doInit must create them first.
     */
    fun setWindSpeed(windSpeedMetersPerSecond: Float) {
        // E.g. 9.46 m/s normalizes to about 0.5, giving 0.5·0.97 + 0.03 = 0.515; calm gives 0.03.
        windSpeedNorm = normalizeWindSpeed(windSpeedMetersPerSecond) * 0.97f + 0.03f
        val dir: Float = sign(windSpeedMetersPerSecond)
        when (state) {
            State.ICE -> {
                // Ice scales the base wind speed by 0.6125·v²·0.03/5 and restores the config
                // values into the uniforms.
                val frequency =
                    0.6125f * windSpeedMetersPerSecond * windSpeedMetersPerSecond * 0.03f / 5.0f
                currentConfig.windSpeed = frequency * dir * config.windSpeed
                waveFrequency.x = currentConfig.waveFrequency
                waveFrequency.y = currentConfig.waveFrequency
                params4[2] = waveFrequency.x
                params4[3] = waveFrequency.y
                params2[2] = currentConfig.waveHeight
                params3[0] = currentConfig.lengthyReflections
                params2[1] = currentConfig.fresnelF0
                params2[3] = currentConfig.opacity
                params3[1] = currentConfig.smoothReflections
            }
            State.LIQUID -> {
                // E.g. 8 m/s gives 0.6125·64/80 = 0.49.
                val frequency =
                    0.6125f * windSpeedMetersPerSecond * windSpeedMetersPerSecond / 80.0f
                val steep: Float =
                    MathUtils.easeInOut(min(windSpeedMetersPerSecond / 8.0f, 1.0f)) * 0.5f + 0.5f
                val waveFrequency2: Float
                // With waveFrequency 4, ocean gives (1, 2) and other types give (2, 2).
                if (currentConfig.type == WaterConfig.Type.OCEAN) {
                    waveFrequency.x = currentConfig.waveFrequency * 0.25f
                    waveFrequency2 = currentConfig.waveFrequency
                } else {
                    waveFrequency.x = currentConfig.waveFrequency * 0.5f
                    waveFrequency2 = currentConfig.waveFrequency
                }
                waveFrequency.y = waveFrequency2 * 0.5f
                params4[2] = waveFrequency.x
                params4[3] = waveFrequency.y
                val frequency2 = (waveFrequency.x + waveFrequency.y) * 0.5f
                val signedFrequency = frequency * dir
                // Scales the base config speed, so repeated calls do not compound.
                currentConfig.windSpeed = config.windSpeed * signedFrequency * frequency2 * 1.5f
                currentConfig.lfWindSpeed =
                    signedFrequency * currentConfig.lfWaveFrequency * config.windSpeed * config.lfWindSpeed
                // Ocean suppresses low-frequency waves until the normalized wind exceeds 0.15;
                // other types grow them with its square root.
                val lfFalloff: Float =
                    if (currentConfig.type == WaterConfig.Type.OCEAN) {
                        max(windSpeedNorm - 0.15f, 0f).pow(0.6f)
                    } else {
                        windSpeedNorm.pow(0.5f)
                    }
                // Steeper wind raises the low-frequency height and lowers its frequency.
                params3[2] = lfFalloff * currentConfig.lfWaveHeight * (steep * 0.8f + 0.2f)
                params4[0] =
                    currentConfig.lfWaveChoppy * sqrt(windSpeedNorm)
                params3[3] = currentConfig.lfWaveFrequency / (steep * 0.6f + 0.4f)
                val waveHeightFactor =
                    MathUtils.easeInOut(sqrt(windSpeedNorm)) * 1.5f * max(1.0f - lfFalloff, 0.75f)
                params2[2] = currentConfig.waveHeight * waveHeightFactor
                params3[0] = currentConfig.lengthyReflections - windSpeedNorm * 0.15f
                currentConfig.waterSpeed = config.waterSpeed * (1.0f + windSpeedNorm * 0.2f)
                params3[1] = currentConfig.smoothReflections * (1.0f + currentConfig.smoothReflectionsMax * windSpeedNorm.pow(0.333f))
                // Opacity and Fresnel are capped at 1, then both are scaled by nonMetal with a
                // floor of 0.2.
                params2[3] = min(currentConfig.opacity * (0.9f + windSpeedNorm * 0.3f), 1.0f)
                params2[1] = min(currentConfig.fresnelF0 + windSpeedNorm * 0.1f, 1.0f)
                nonMetal = getNonMetal()
                params2[1] *= max(nonMetal, 0.2f)
                params2[3] *= max(nonMetal, 0.2f)
                if (isFoamVisible()) {
                    params5[0] = MathUtils.mix(0.95f, 0.2f, windSpeedNorm.pow(0.5f))
                    params5[1] = MathUtils.mix(0.1f, 0.05f, windSpeedNorm)
                    params5[2] = MathUtils.mix(0.3f, 0.99f, windSpeedNorm)
                    params5[3] = 0.75f * windSpeedNorm.pow(1.2f)
                }
            }
            else -> {
            }
        }
        // Written for every state, including UNKNOWN.
        params[2] = windSpeedNorm
    }

    /**
     * Rebuilds the macro list from the base config plus the show flags, then picks the state's
     * shader and rebuilds the geo wave shaders with the same set.
     */
    private fun recompileShaders() {
        currentConfig.macros = config.macros.toMutableList()
        if (waterMaskTexture == null) {
            currentConfig.macros.add("NO_MASK")
        }
        if (showSSS) {
            currentConfig.macros.add("SSS")
        }
        if (showBeach) {
            currentConfig.macros.add("BEACH")
        }
        if (showDeepWater) {
            currentConfig.macros.add("DEEP_WATER")
        }
        if (currentConfig.allowFoam) {
            if (showLocalFoam) {
                currentConfig.macros.add("FOAM_LOCAL")
            }
            if (showGlobalFoam) {
                currentConfig.macros.add("FOAM_GLOBAL")
            }
            if (showFoamShadow) {
                currentConfig.macros.add("FOAM_SHADOW")
            }
        }
        if (currentConfig.allowInteractive && showInteractiveWater) {
            currentConfig.macros.add("INTERACTIVE")
        }
        if (showSnow) {
            currentConfig.macros.add("SNOW")
        }
        // The shader for the current state is reused from its slot or loaded with the new macros.
        val prevShader = shader
        shader = getShader(state)
        // A cached shader is kept and only gets the new macro set
        if (prevShader == shader) {
            shader?.updateMacros(currentConfig.macros)
        }
        geoWaves.recompileShaders(currentConfig.macros.toSet())
    }

    /**
     * Returns the cached shader for the slot, otherwise loads water.glsl or ice.glsl with the
     * current macros and stores it.
     */
    private fun getShader(state: State): Shader {
        val name: String
        if (state == State.ICE) {
            if (shaders[1] != null) {
                return shaders[1]!!
            }
            name = "ice"
        } else {
            if (shaders[0] != null) {
                return shaders[0]!!
            }
            name = "water"
        }
        return renderer.shaderFactory.load(renderer, "water/shaders/$name.glsl", currentConfig.macros).also { shaders[if (state == State.ICE) 1 else 0] = it }
    }

    enum class State {
        UNKNOWN,
        LIQUID,
        ICE
    }

    /**
     * x indexes the textures array; NUM is only the array size.
     */
    enum class TextureType(val x: Int) {
        RIPPLE(0),
        FOAM(1),
        ICE(2),
        NOISE(3),
        NUM(4)
    }

    companion object {
        /**
         * Divides by 8^1.5·0.836 ≈ 18.92 and caps at 1, e.g. 9.46 gives 0.5; negative speeds are
         * not clamped below 0.
         */
        fun normalizeWindSpeed(speed: Float): Float {
            return min(speed / (8.0f.pow(1.5f) * 0.836f), 1.0f)
        }
    }

    /**
     * Both getters read through landscapeView each time, so they follow its current sky.
     */
    val landscapeContext: LandscapeContext
        get() = skyModel.context

    val skyModel: Sky
        get() = landscapeView.sky
}
