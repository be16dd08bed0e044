package graphics.gl

import java.nio.Buffer

/** Data for GL in a direct NIO buffer. */
abstract class GlBuffer {
    /**
     * Direct, so GL can read its memory in place.
     */
    abstract val buffer: Buffer
}
