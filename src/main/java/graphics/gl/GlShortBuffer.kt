/*
 * Holds 16-bit values, such as indices for GlApi.drawElements, in a direct buffer in native byte
 * order that GL bindings can read.
 */
package graphics.gl

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

class GlShortBuffer(val size: Int): GlBuffer() {
    override val buffer: ShortBuffer = ByteBuffer.allocateDirect(size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
    constructor(size: Int, values: ShortArray): this(size) {
        buffer.put(values)
    }

    /**
     * Reads capacity() shorts from the current position, so the position must be at 0 first.
     */
    fun toShortArray(): ShortArray {
        val result = ShortArray(buffer.capacity())
        buffer.get(result)
        return result
    }

    fun putValues(values: ShortArray) {
        buffer.put(values)
    }
}
