package graphics.gl

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Bytes of pixels in memory that GL reads, filled from the start. */
class PixelBuffer(size: Int) : GlBuffer() {
    override val buffer: ByteBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())

    fun put(bytes: ByteArray) {
        // Writes at the current position and moves it on; position(0) goes back to the start.
        buffer.put(bytes)
    }

    fun position(position: Int) {
        buffer.position(position)
    }
}
