/*
 * Builds a splash particle system directly on the given renderer, outside any GL-context callback,
 * with base size and rate of 1. sizeScale and rateScale therefore set absolute values, so
 * rateScale 3 gives rate 3. The effect is not started here; start() must be called.
 */
package ocean

import graphics.gl.ParticleSystem
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.core.LandscapeActor

class RendererSplashEffect(renderer:Renderer, sprite: LandscapeActor): ParticleEffect(sprite) {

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

        baseSize = 1f
        baseRate = 1f

        // Assigned in init, so particles is ready before any setter or render.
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
