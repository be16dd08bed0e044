package graphics.gl

/** Pixels for a texture: their GL format and data type, and the buffer that holds them. */
class TextureData(val format: Int, val dataType: Int, val buffer: GlBuffer?)
