package graphics.gl

import java.nio.Buffer

/** A GlBuffer over a buffer made elsewhere. */
class NioGlBuffer(override val buffer: Buffer) : GlBuffer()
