/*
 * Builds a splash particle system for an animal with base size 250 and base rate 10 divided by the
 * model scale, so a scale of 2 gives rate 5. sizeScale and rateScale multiply these bases and push
 * the product into the particle system.
 */
package ocean

import app.render.GlStageRenderer
import graphics.gl.ParticleSystem

class AnimalSplashEffect(animal:Animal): ParticleEffect(animal) {
    private var baseSize = 1f
    private var baseRate = 1f

    var sizeScale = 1f
        set(value) {
            field = value
            particles.setSize(baseSize * sizeScale)
        }

    var rateScale = 1f
        set(value) {
            field = value
            particles.setRate(baseRate * rateScale)
        }

    init {
        val renderer = animal.getLandscape().renderer as GlStageRenderer

        baseSize = 250f
        baseRate = 10f / animal.getModel().getScale()

        // particles is assigned only when this block runs in the GL context. Until then, the scale
        // setters and rendering would hit an uninitialized lateinit property.
        renderer.runInGlContext {
            particles = ParticleSystem(renderer)
            particles.setShader(ParticleSystem.ShaderType.UPDATE,"shaders/particles/update.glsl", emptySet())
            particles.setShader(ParticleSystem.ShaderType.RENDER,"shaders/particles/render.glsl", emptySet())
            particles.setTexture("water/textures/splash.jpg",12)
            particles.setCapacity(16)
            particles.setSize(baseSize)
            particles.setRate(baseRate)
            particles.setLifetime(1.25f)
            particles.setSpread(0.3f)
            particles.setBlendMode(2)
        }
    }
}
