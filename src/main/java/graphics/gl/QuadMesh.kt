/*
 * Draws one rectangle per call. It fills a 16-float direct buffer with four interleaved vertices
 * of x, y, u, v, taken from the corners of the two rectangles. It then points attributes 0 and 1
 * into that buffer with a 16-byte stride and draws a four-vertex triangle strip.
 */
package graphics.gl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import rs.lib.mp.pixi.FloatRect

/**
 * A rectangle drawn with the bound program: positions (attribute 0, aPosition) from one
 * rectangle, texture coordinates (attribute 1, aTexCoord) from the other.
 */
class QuadMesh {
    private val data = FloatArray(16)
    private val buffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val glBuffer = NioGlBuffer(buffer)

    fun draw(position: FloatRect, texture: FloatRect) {
        put(0, position.x, position.y, texture.x, texture.y)
        put(1, position.right, position.y, texture.right, texture.y)
        // The corner order (x, y), (right, y), (x, bottom), (right, bottom) makes the strip's two
        // triangles cover the rectangle.
        put(2, position.x, position.bottom, texture.x, texture.bottom)
        put(3, position.right, position.bottom, texture.right, texture.bottom)
        // Rewinds before copying, so each draw overwrites the same four vertices from the start.
        buffer.position(0)
        buffer.put(data)
        GlApi.enableVertexAttribArray(0)
        GlApi.enableVertexAttribArray(1)
        GlApi.vertexAttribPointerBuffer(0, 2, GLES20.GL_FLOAT, false, 16, glBuffer, 0)
        GlApi.vertexAttribPointerBuffer(1, 2, GLES20.GL_FLOAT, false, 16, glBuffer, 2)
        GlApi.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun put(vertex: Int, x: Float, y: Float, u: Float, v: Float) {
        val i = vertex * 4
        data[i] = x
        data[i + 1] = y
        data[i + 2] = u
        data[i + 3] = v
    }
}
