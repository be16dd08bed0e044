/*
 * Estimates how much of a circle lies on the water side by testing eight evenly spaced points
 * against the water level.
 */
package ocean

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.RenderTexture

class WaveCoverageSampler(landscape:Landscape): RenderTexture(landscape) {
    // Share of 8 points on the circle whose y does not pass the water level
    override fun computeCoverage(x: Float, y: Float, radius: Float): Float {
        val waterLevel = getWaterLevel()
        val points = 8f

        val angle = 1f / points * PI.toFloat() * 2f

        var sum = 0f
        for (i in 0 until 8) {
            tempPoint.x = x + radius * sin(i * angle)
            tempPoint.y = y + radius * cos(i * angle)

            // Points whose y is above waterLevel count, so 3 of 8 gives 1 - 3/8 = 0.625.
            sum += (if (tempPoint.y > waterLevel) 1f else 0f)
        }

        return 1f - sum / points
    }

}
