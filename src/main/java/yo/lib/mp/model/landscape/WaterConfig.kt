package yo.lib.mp.model.landscape

import graphics.gl.Vector2
import kotlin.math.tan
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.FloatRect

/**
 * How a landscape's water looks, from the manifest's "water" block: the kind of water, the camera
 * above it (altitude, field of view, the horizon's level), the flow, the colour, and the surface
 * constants of liquid water, which [setIceParameters] turns into those of ice.
 */
data class WaterConfig(
    var type: Type = Type.NEAR,
    var horizonLevel: Float = 0f,
    var cameraAltitudeMeters: Float = 10f,
    var cameraFieldOfViewDegrees: Float = 70f,
    var reflectionShift: Float = 0f,
    var color: Int = 0x0d6ea6,
    var flowDirectionType: FlowDirectionType = FlowDirectionType.FREE,
    var flowDirection: Vector2 = Vector2(0f, -1f),
    var camY: Float = 10f,
    var angleX: Float = 0f,
    var biasY: Float = 0f,
    var dirZ: Float = 1f,
    var unitsToMeters: Float = 1f,
    var fresnelF0: Float = 0.02f,
    var waveHeight: Float = 0.6f,
    var opacity: Float = 0.85f,
    var lengthyReflections: Float = 0.6f,
    var smoothReflections: Float = 0.2f,
    var smoothReflectionsMax: Float = 2f,
    var lfWaveFrequency: Float = 0.15f,
    var lfWaveChoppy: Float = 0.4f,
    var lfWaveHeight: Float = 1f,
    var lfWindSpeed: Float = 0.5f,
    var reflectionPercent: Float = 0.9f,
    var windSpeed: Float = 1f,
    var waterSpeed: Float = 0.02f,
    var waterSpeedLf: Float = 0.01f,
    var waveFrequency: Float = 1f,
    var macros: MutableList<String> = ArrayList(),
    var normals: String = "normals.png",
    var allowFoam: Boolean = true,
    var allowInteractive: Boolean = true,
    /** The part of the view that is water, in 0..1 of it; null for all of it. */
    var maskRect: FloatRect? = null,
) {
    enum class Type { OCEAN, NEAR }

    /** FIXED: the water flows one way; SEMICIRCLE: the wind turns it, never against the flow; FREE: the wind alone. */
    enum class FlowDirectionType { FIXED, SEMICIRCLE, FREE }

    /**
     * copy() alone would share the Vector2 and the list. New ones here keep changes to the clone
     * off the original.
     */
    fun clone(): WaterConfig = copy(flowDirection = Vector2(flowDirection.x, flowDirection.y), macros = macros.toMutableList())

    /**
     * The camera for a view of the height: it looks down so that the horizon stands at its level,
     * and each unit of the view's height stands for unitsToMeters of the camera's altitude.
     */
    fun computeProjection(height: Int) {
        // The horizon as a fraction of the height. With horizonLevel 300 and height 600 it is 0.5.
        // A height of 0 or less counts as level 0 instead of dividing by zero.
        val level = if (height > 0) horizonLevel / height else 0f
        // Field of view 70 at level 0.25 gives 0.25 × 70 = 17.5. Level 0.5 gives 0.
        angleX = (0.5f - level) * cameraFieldOfViewDegrees
        // The focal length for the field of view: 70 gives 1/tan(35°) ≈ 1.43.
        dirZ = (1.0 / tan(Math.toRadians(cameraFieldOfViewDegrees / 2.0))).toFloat()
        // Level 0 gives 1, 0.5 gives 0 and 1 gives -1, each plus reflectionShift.
        biasY = 1f - 2f * level + reflectionShift
        camY = cameraAltitudeMeters
        // Altitude 10 over height 1000 gives 0.01. A height of 0 or less falls back to 1.
        unitsToMeters = if (height > 0) cameraAltitudeMeters / height else 1f
    }

    /** Ice: still, hard and bright, with no foam. */
    fun setIceParameters() {
        // Fixed values that replace the liquid ones. The low-frequency wave and colour settings
        // are left as they are, so calling this twice changes nothing more.
        fresnelF0 = 0.05f
        waveHeight = 0.05f
        opacity = 1f
        lengthyReflections = 0.2f
        smoothReflections = 0.6f
        waveFrequency = 4f
        windSpeed = 0.2f
        // With both speeds at 0 the surface no longer flows.
        waterSpeed = 0f
        waterSpeedLf = 0f
        allowFoam = false
    }

    companion object {
        /** The config of the manifest's water block, or null when the landscape has no water. */
        @JvmStatic
        fun parse(json: JsonObject?): WaterConfig? {
            // No water block gives null, not a default config.
            json ?: return null
            val config = WaterConfig()
            // Any type other than "ocean", or none, is NEAR.
            config.type = if (JsonUtil.getString(json, "type") == "ocean") Type.OCEAN else Type.NEAR
            config.horizonLevel = JsonUtil.getFloat(json, "horizonLevel", 0f)
            config.cameraAltitudeMeters = JsonUtil.getFloat(json, "cameraAltitudeMeters", 10f)
            config.cameraFieldOfViewDegrees = JsonUtil.getFloat(json, "cameraFieldOfViewDegrees", 70f)
            config.reflectionShift = JsonUtil.getFloat(json, "reflectionShift", 0f)
            // Hex with or without "#", so "#0d6ea6" and "0d6ea6" give the same colour. A string
            // that is not hex throws NumberFormatException.
            JsonUtil.getString(json, "color")?.let { config.color = it.removePrefix("#").toInt(16) }
            val ocean = JsonUtil.getString(json, "oceanFlowDirectionDegrees")
            val fixed = JsonUtil.getString(json, "flowDirectionDegrees")
            // A fixed direction wins over the ocean one, and only the ocean one alone gives
            // SEMICIRCLE. With neither, FREE and (0, -1) stay.
            if (fixed != null || ocean != null) {
                config.flowDirectionType = if (fixed != null) FlowDirectionType.FIXED else FlowDirectionType.SEMICIRCLE
                // The string must parse as a float, or toFloat throws NumberFormatException.
                config.flowDirection = Vector2(0f, -1f).rotate((fixed ?: ocean)!!.toFloat())
            }
            // Foam follows the type alone, whatever the JSON says: on for ocean, off for near
            // water.
            config.allowFoam = config.type == Type.OCEAN
            (json["macros"] as? JsonArray)?.forEach { config.macros.add(it.jsonPrimitive.content) }
            return config
        }
    }
}
