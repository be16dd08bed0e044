package graphics.gl

import android.opengl.GLES20
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Texture

/**
 * A GL framebuffer of a size, to draw into textures: [bind] makes it the target with its
 * viewport, [unbind] gives the screen back at the renderer's size.
 */
class FrameBuffer(private val renderer: Renderer, private var width: Int, private var height: Int) {
    /**
     * 0 until create() and after dispose(); 0 is also GL's own screen framebuffer, so a bind then
     * draws to the screen.
     */
    private var id = 0

    fun create() {
        val ids = IntArray(1)
        GlApi.genFramebuffers(1, ids)
        id = ids[0]
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        // Takes effect at the next bind; no texture is resized here.
        this.height = height
    }

    fun bind() {
        GlApi.bindFramebuffer(GLES20.GL_FRAMEBUFFER, id)
        GlApi.setViewport(0, 0, width, height)
    }

    fun unbind() {
        GlApi.bindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GlApi.setViewport(0, 0, renderer.width, renderer.height)
    }

    /** Draws into the texture from here on, at the colour attachment of the index; cleared first when asked. */
    fun attachTexture(index: Int, texture: Texture, clear: Boolean) {
        // Uploaded before its id is read for the attachment.
        texture.upload()
        GlApi.framebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + index, GLES20.GL_TEXTURE_2D, texture.textureId, 0)
        if (clear) {
            // Clears to transparent black whatever framebuffer is bound, so call it after bind.
            GlApi.setClearColor(0f, 0f, 0f, 0f)
            GlApi.clear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }

    fun dispose() {
        if (id != 0) GlApi.deleteFramebuffers(1, intArrayOf(id))
        // Reset so a second dispose does nothing.
        id = 0
    }
}
