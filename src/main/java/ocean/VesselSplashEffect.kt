/*
 * Builds a splash particle system on the vessel's host landscape renderer with base size 100 and
 * starts emitting at once. Only size can be scaled, so sizeScale 2 gives size 200. A change to
 * baseSize takes effect at the next sizeScale assignment.
 */
package ocean

import graphics.gl.ParticleSystem
import vessels.Vessel

class VesselSplashEffect(private val vessel: Vessel): ParticleEffect(vessel) {
    var baseSize = 1f
    var baseRate = 1f

    var sizeScale = 1f
        set(value) {
            field = value
            particles.setSize(baseSize * sizeScale)
        }

    init {
        val renderer = vessel.getHostLandscape().renderer

        baseSize = 100f
        baseRate = 1f

        particles = ParticleSystem(renderer)
        particles.setShader(ParticleSystem.ShaderType.UPDATE,"shaders/particles/update.glsl", emptySet())
        particles.setShader(ParticleSystem.ShaderType.RENDER,"shaders/particles/render.glsl", emptySet())
        particles.setTexture("water/textures/splash.jpg",12)
        particles.setCapacity(16)
        particles.setSize(baseSize)
        particles.setRate(baseRate)
        particles.setLifetime(1.2f)
        particles.setBlendMode(2)

        particles.start()
    }

}
