/*
 * Draws a fixed-size quad with a shader built for one direction. doInit checks the direction,
 * compiles the program with it as a define, writes the two-triangle index list and fills the
 * corner vertices from the current size; setSize rewrites only the vertices. Each render binds the
 * program, enables alpha blending and passes the transform, a colour from the colour transform
 * with this object's alpha, and position data from the world transform and stage height before
 * drawing.
 */
package app.photo.landscape

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import rs.lib.mp.pixi.GlDisplayObject

/**
 * Draws a rectangle filled by the smooth gradient cover shader.
 */
class SmoothGradientCover: GlDisplayObject() {
    /**
     * Only 3 and 4 pass doInit; it is read only when the program is created, so later changes
     * don't rebuild the shader.
     */
    var direction = 4
    private var width = 200
    private var height = 200
    private val vertices = FloatArray(8)
    private val indices = ShortArray(6)
    /**
     * Direct, native-order buffers are what GL reads from; 8 floats take 32 bytes and 6 shorts 12
     * bytes.
     */
    private val vertexBuffer = lazy {
        ByteBuffer
            .allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer() // This line will be executed only once
    }
    private val indexBuffer = lazy {
        ByteBuffer
            .allocateDirect(indices.size * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
    }

    private fun createProgramAndUpload() {
        shader = getRenderer().getShaderFactory().createProgram(getRenderer(), "shaders/smooth_gradient_cover.glsl", setOf("DIRECTION " + this.direction) )
    }

    private fun getIndexBuffer(): ShortBuffer {
        return indexBuffer.value
    }

    private fun getVertexBuffer(): FloatBuffer {
        return vertexBuffer.value
    }

    /**
     * Corners go (0,0), (w,0), (w,h), (0,h), e.g. 200 by 200 by default; the position is reset so
     * GL reads from the first vertex.
     */
    private fun updateVertices() {
        val a = vertices
        a[0] = 0f
        a[1] = 0f
        a[2] = width.toFloat()
        a[3] = 0f
        a[4] = width.toFloat()
        a[5] = height.toFloat()
        a[6] = 0f
        a[7] = height.toFloat()

        getVertexBuffer().put(vertices)
        getVertexBuffer().position(0)
    }

    override fun doInit() {
        when (direction) {
            3,4 -> {}
            else -> error("Unexpected direction = $direction")
        }

        createProgramAndUpload()
        // Two triangles, 0-1-2 and 0-2-3, share the 0-2 diagonal to cover the quad.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3

        getIndexBuffer().position(0)
        getIndexBuffer().put(indices)
        updateVertices()
    }

    override fun doRender(transform: FloatArray) {
        val shader = checkNotNull(this.shader)
        shader.bind()
        shader.setMatrix("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES20.glEnableVertexAttribArray(0)
        // Stride is 8 bytes: two floats per vertex on attribute 0.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false,
            Float.SIZE_BYTES * 2, getVertexBuffer().position(0))

        val transform = requestColorTransform()
        shader.setVector4("uColor", floatArrayOf(transform[4], transform[5], transform[6], alpha), 1)

        val stage = checkNotNull(getStage())
        val t = getWorldTransform()
        // The second value counts up from the stage bottom, e.g. stage height 1000 and t[5] 300
        // give 700.
        val data = floatArrayOf(t[2], stage.height - t[5], height.toFloat(), 0f)
        shader.setVector4("uData", data, 1)

        // The put in doInit leaves the position at 6, so it is reset before drawing all 6 indices.
        getIndexBuffer().position(0)
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES, indexBuffer.value.capacity(), GLES20.GL_UNSIGNED_SHORT, getIndexBuffer()
        )

        GLES20.glDisableVertexAttribArray(0)
    }

    fun setSize(w: Int, h: Int) {
        // Vertices are only rebuilt on a real size change; doInit builds them for the first size.
        if (width == w && height == h) return

        width = w
        height = h
        updateVertices()
    }

    companion object
}
