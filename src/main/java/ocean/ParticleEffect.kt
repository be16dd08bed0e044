/*
 * Base for particle effects tied to a landscape actor; subclasses must assign particles before the
 * first render. Each render steps the system by the time elapsed since the previous render, then
 * draws it with the actor's color transform and depth. The system is disposed when the effect
 * leaves the stage.
 */
package ocean

import android.opengl.GLES20.GL_BLEND
import android.opengl.GLES20.GL_SCISSOR_TEST
import android.opengl.GLES20.GL_STENCIL_TEST
import android.opengl.GLES20.glDisable
import android.opengl.GLES20.glEnable
import android.opengl.GLES20.glIsEnabled
import graphics.gl.ParticleSystem
import rs.lib.mp.pixi.GlDisplayObject
import core.Dispatcher
import yo.lib.mp.gl.landscape.core.LandscapeActor

abstract class ParticleEffect(private val actor:LandscapeActor): GlDisplayObject() {
    private var startTime = Dispatcher.currentTimeMs()
    lateinit var particles: ParticleSystem

    var time = 0f

    private var lastTime = 0f

    override fun doInit() {
    }

    override fun doRender(transform: FloatArray) {
        // The step is the change since the previous render, so time 2.5 after 2.0 gives 0.5. Until
        // the system has started, the step is 0.
        val deltaTime = time - lastTime
        lastTime = time
        val effectiveDelta = if (particles.isStarted()) deltaTime else 0f

        val isStencilTestEnable = glIsEnabled(GL_STENCIL_TEST)
        val isScissorsTestEnable = glIsEnabled(GL_SCISSOR_TEST)

        glDisable(GL_BLEND)
        glDisable(GL_SCISSOR_TEST)
        glDisable(GL_STENCIL_TEST)

        particles.update(time, effectiveDelta)
        particles.setTransform(transform)
        particles.setColorTransform(actor.content.requestColorTransform())

        actor.context.prepareShader(particles.getRenderProgram(), actor.worldZ)

        // Stencil and scissor come back only if they were on before; blend stays off.
        if (isStencilTestEnable) glEnable(GL_STENCIL_TEST)
        if (isScissorsTestEnable) glEnable(GL_SCISSOR_TEST)

        particles.render()
    }

    override fun doStageRemoved() {
        particles.dispose()
        super.doStageRemoved()
    }

    fun isFinished() : Boolean {
        return particles.isFinished()
    }

    fun start() {
        particles.start()
    }
}
