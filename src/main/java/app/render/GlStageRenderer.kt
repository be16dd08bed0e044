/*
 * Connects a GLSurfaceView to the Renderer base, whose callbacks on the GL thread drive setup,
 * resizing and drawing. onSurfaceCreated records the context, builds the stage once through the
 * factory together with an owned GlThreadController, and reads the GL limits. The onSurfaceChanged
 * that follows clears resources and announces a dropped and then a created context before sizing.
 * Later size changes only resize. dispose2 releases the owned controller, the textures, the queued
 * tasks and the stage.
 */
package app.render

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.min
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.RenderState
import rs.lib.mp.pixi.RenderTicker
import rs.lib.mp.pixi.Renderer
import core.ErrorReporter

open class GlStageRenderer(name: String, private val surfaceView: GLSurfaceView, private val stageFactory: GlStage.StageFactory) : Renderer(name), GLSurfaceView.Renderer {
  /**
   * Set again by each onSurfaceCreated, so the next onSurfaceChanged reinitialises instead of only
   * resizing.
   */
  private var firstSurface = true
  var glContext: GL10? = null

  /**
   * In on-demand mode, frames are drawn only when invalidate calls requestRender.
   */
  override fun isRenderOnDemand(): Boolean =
    surfaceView.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY

  private fun initStage() {
    getRenderResources().clear()
    getTextureResources().clear()
    setRenderState(RenderState(this))
  }

  override fun invalidate() {
    surfaceView.requestRender()
  }

  /** Whether the surface exists and the stage is made on it. */
  fun isGlReady(): Boolean = isSurfaceReady() && hasStage()

  /** A paused renderer draws no frames. */
  fun setPaused(value: Boolean) {
    applyActive(!value)
  }

  fun applyActive(value: Boolean) {
    super.setActive(value)
  }

  override fun dispose2() {
    super.dispose2()
    if (isThreadControllerOwner()) {
      getThreadController().dispose()
      // Texture resources must be unlocked before they are cleared.
      if (getTextureResources().isLocked()) throw IllegalStateException("Check failed.")
      getTextureResources().clear()
    }
    getTaskQueue().clear()
    if (hasStage()) {
      getStage().dispose()
    }
  }

  override fun createTicker(): RenderTicker {
    return MemoryLogTicker(this)
  }

  override fun onDrawFrame(gl: GL10?) {
    render()
  }

  override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
    if (firstSurface) {
      firstSurface = false
      // Listeners get "dropped" before "created", and the new size is already set when "created"
      // is dispatched.
      dropGlContext()
      onContextDropped.dispatch(Event("dropped"))
      initStage()

      setSize(width, height)

      onContextCreated.dispatch(Event("created"))
    } else {
      setSize(width, height)
    }
  }

  override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
    setSurfaceReady(true)
    setRenderState(RenderState(this))
    // A context still recorded from an earlier surface is reported as lost and then replaced.
    if (glContext != null) {
      ErrorReporter.report(IllegalStateException("glContext lost"))
    }
    glContext = gl
    firstSurface = true

    // The stage survives context recreation. Only the first surface creates it, along with a
    // thread controller that this renderer owns and disposes.
    if (!hasStage()) {
      setThreadController(GlThreadController(surfaceView))
      setThreadControllerOwner(true)
      setStage(stageFactory.create(this))
    }

    val a = IntArray(1)
    val f = FloatArray(1)
    val ext = GLES20.glGetString(GLES20.GL_EXTENSIONS);
    var v = 0
    // Anisotropy is 0 without the extension and capped at 8, so a reported maximum of 16.0 gives
    // 8.
    if (ext.contains("filter_anisotropic")) {
      GLES20.glGetFloatv(GLES11Ext.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, f, 0)
      v = min(f[0].toInt(), 8)
    }
    setMaxAnisotropy(v)
    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, a, 0)
    setMaxTextureSize(a[0])

    val glVersion = (if (GLES20.glGetString(GLES20.GL_VERSION).contains("OpenGL ES 3.")) 3 else 2)
    setGlVersion(glVersion)
  }
}
