/*
 * Wraps Android's OpenGL ES 2.0 and 3.0 bindings in one stateless object, so the renderer calls GL
 * and reads GL enum values through plain Kotlin functions rather than through the GLES classes.
 * Most members forward straight to GLES20. The vertex-array-object and instanced-draw calls go to
 * GLES30 and return without doing anything below API 18. Calls that take a GlBuffer reposition its
 * NIO buffer before handing it to GL. Every GL call acts on whatever context is current on the
 * calling thread, so callers must keep the same call order that raw GL requires.
 */
package graphics.gl

import android.annotation.SuppressLint
import android.opengl.EGL14
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLU
import android.os.Build
import core.Logger
import rs.lib.mp.pixi.Renderer

/**
 * Keeps no fields, so all state that matters lives in the current GL context and in the GlBuffers
 * passed in.
 */
object GlApi {
    /**
     * Only logs and never throws, so rendering goes on after a failure; text prefixes each message
     * so the call site can be found in the log.
     */
    @JvmStatic
    fun checkError(text: String) {
        // EGL14 exists only from API 17, so older devices skip the context check and go straight
        // to glGetError.
        if (Build.VERSION.SDK_INT >= 17) {
            if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) {
                Logger.info("$text No EGL context")
            }
        }
        // glGetError returns and clears one error flag per call, so if several errors are queued,
        // each checkError call reports only one of them.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Logger.info(text + ", glError " + errorString(error))
        }
    }

    /**
     * Returns the numeric code, followed by GLU's description in double quotes when GLU has one; a
     * null or empty description leaves just the number.
     */
    private fun errorString(error: Int): String {
        var msg = error.toString()
        val gluMsg = GLU.gluErrorString(error)
        if (gluMsg != null && gluMsg != "") msg += " \"" + gluMsg + "\""
        return msg
    }

    fun checkFramebufferStatus(target: Int): Int = GLES20.glCheckFramebufferStatus(target)
    /**
     * Client-side attribute array: the GlBuffer's position is set to offset, counted in elements
     * of that buffer's type rather than bytes, before GL reads from it, so the buffer's position
     * changes as a side effect. A null GlBuffer, or one without a backing buffer, passes null to
     * GL.
     */
    fun vertexAttribPointerBuffer(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, buffer: GlBuffer?, offset: Int) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, buffer?.buffer?.position(offset))
    }

    fun clear(mask: Int) {
        GLES20.glClear(mask)
    }

    /**
     * Uses the int overload, which GL treats as a byte offset into the buffer object currently
     * bound to GL_ARRAY_BUFFER, so that buffer has to be bound with bindBuffer(arrayBuffer(), id)
     * before this call.
     */
    fun vertexAttribPointerOffset(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, buffer: GlBuffer?, offset: Int) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset)
    }

    fun setClearColor(r: Float, g: Float, b: Float, a: Float) {
        GLES20.glClearColor(r, g, b, a)
    }

    fun setViewport(x: Int, y: Int, w: Int, h: Int) {
        GLES20.glViewport(x, y, w, h)
    }

    fun setColorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) {
        GLES20.glColorMask(r, g, b, a)
    }

    /**
     * From API 17 this asks EGL directly; below that EGL14 is absent, so it falls back to the
     * renderer's own lost-context flag.
     */
    fun isContextCurrent(renderer: Renderer): Boolean {
        if (Build.VERSION.SDK_INT >= 17) return (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT)
        return !renderer.isContextLost()
    }

    fun compileShader(shader: Int) {
        GLES20.glCompileShader(shader)
    }

    /**
     * Any value other than 0, 2 or 3, including 1, changes nothing, and GL_BLEND and the blend
     * function stay as they were.
     */
    fun setBlendMode(blend: Int) {
        // 0: alpha blending, 2: additive blending, 3: blending off
        when (blend) {
            // The also block only puts the two calls in order: blending is switched on, then the
            // result is set to src*alpha + dst*(1-alpha).
            0 -> GLES20.glEnable(GLES20.GL_BLEND).also {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }

            // Additive: result is src + dst, so overlapping draws can only brighten; for example
            // 0.6 + 0.6 clamps to 1.0 on a normalized target.
            2 -> GLES20.glEnable(GLES20.GL_BLEND).also {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE)
            }

            3 -> GLES20.glDisable(GLES20.GL_BLEND)
        }
    }

    fun createProgram(): Int = GLES20.glCreateProgram()
    fun createShader(shaderType: Int): Int = GLES20.glCreateShader(shaderType)
    /**
     * These delete and generate wrappers always read or write ids from index 0, so ids must hold
     * at least n entries.
     */
    fun deleteBuffers(n: Int, ids: IntArray) = GLES20.glDeleteBuffers(n, ids, 0)
    fun deleteFramebuffers(n: Int, ids: IntArray) = GLES20.glDeleteFramebuffers(n, ids, 0)
    fun deleteProgram(program: Int) = GLES20.glDeleteProgram(program)
    fun deleteShader(shader: Int) = GLES20.glDeleteShader(shader)
    fun deleteTextures(n: Int, ids: IntArray) = GLES20.glDeleteTextures(n, ids, 0)
    /**
     * Vertex array objects come from GLES 3.0, and Android's GLES30 class only exists from API 18,
     * so below that this returns without deleting anything.
     */
    fun deleteVertexArrays(n: Int, ids: IntArray) {
        if (Build.VERSION.SDK_INT < 18) return
        GLES30.glDeleteVertexArrays(n, ids, 0)
    }

    fun disable(cap: Int) = GLES20.glDisable(cap)
    fun disableVertexAttribArray(index: Int) = GLES20.glDisableVertexAttribArray(index)
    fun drawArrays(mode: Int, first: Int, count: Int) = GLES20.glDrawArrays(mode, first, count)
    /**
     * Below API 18 this returns without drawing anything and without raising a GL error.
     */
    fun drawArraysInstanced(mode: Int, first: Int, count: Int, instanceCount: Int) {
        if (Build.VERSION.SDK_INT < 18) return
        GLES30.glDrawArraysInstanced(mode, first, count, instanceCount)
    }

    /**
     * Rewinds the index buffer so GL starts at the first index, wherever earlier puts or reads
     * left the position. count is in indices, so with unsignedShort() as the type it must not
     * exceed the GlShortBuffer's size.
     */
    fun drawElements(mode: Int, count: Int, type: Int, indices: GlBuffer?) {
        indices?.buffer?.position(0)
        GLES20.glDrawElements(mode, count, type, indices?.buffer)
    }

    fun enable(cap: Int) = GLES20.glEnable(cap)
    fun enableVertexAttribArray(index: Int) = GLES20.glEnableVertexAttribArray(index)
    fun framebufferTexture2D(target: Int, attachment: Int, textarget: Int, texture: Int, level: Int) = GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level)
    fun genBuffers(n: Int, ids: IntArray) = GLES20.glGenBuffers(n, ids, 0)
    fun genFramebuffers(n: Int, ids: IntArray) = GLES20.glGenFramebuffers(n, ids, 0)
    fun genTextures(n: Int, ids: IntArray) = GLES20.glGenTextures(n, ids, 0)
    /**
     * Below API 18 the ids array is left untouched, so its entries keep whatever values the caller
     * put there.
     */
    fun genVertexArrays(n: Int, ids: IntArray) {
        if (Build.VERSION.SDK_INT < 18) return
        GLES30.glGenVertexArrays(n, ids, 0)
    }

    fun generateMipmap(target: Int) = GLES20.glGenerateMipmap(target)
    fun getError(): Int = GLES20.glGetError()
    /**
     * Writes from index 0 of data, which must be large enough for pname; viewport(), for example,
     * needs four ints: x, y, width and height.
     */
    fun getIntegerv(pname: Int, data: IntArray) = GLES20.glGetIntegerv(pname, data, 0)
    fun getProgramInfoLog(program: Int): String = GLES20.glGetProgramInfoLog(program)
    /**
     * Unlike the delete and generate wrappers, these two query wrappers pass the caller's offset
     * through, so results land at params[offset].
     */
    fun getProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) = GLES20.glGetProgramiv(program, pname, params, offset)
    fun getShaderInfoLog(shader: Int): String = GLES20.glGetShaderInfoLog(shader)
    fun getShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) = GLES20.glGetShaderiv(shader, pname, params, offset)
    fun getString(pname: Int): String? = GLES20.glGetString(pname)
    fun getUniformLocation(program: Int, name: String): Int = GLES20.glGetUniformLocation(program, name)
    fun hint(target: Int, mode: Int) = GLES20.glHint(target, mode)
    fun isTexture(texture: Int): Boolean = GLES20.glIsTexture(texture)
    fun linkProgram(program: Int) = GLES20.glLinkProgram(program)
    fun pixelStorei(pname: Int, param: Int) = GLES20.glPixelStorei(pname, param)
    fun scissor(x: Int, y: Int, w: Int, h: Int) = GLES20.glScissor(x, y, w, h)
    fun shaderSource(shader: Int, string: String) = GLES20.glShaderSource(shader, string)
    fun stencilFunc(func: Int, ref: Int, mask: Int) = GLES20.glStencilFunc(func, ref, mask)
    fun stencilOp(fail: Int, zfail: Int, zpass: Int) = GLES20.glStencilOp(fail, zfail, zpass)
    fun activeTexture(texture: Int) = GLES20.glActiveTexture(texture)
    fun texParameterf(target: Int, pname: Int, param: Float) = GLES20.glTexParameterf(target, pname, param)
    fun attachShader(program: Int, shader: Int) = GLES20.glAttachShader(program, shader)
    fun texParameteri(target: Int, pname: Int, param: Int) = GLES20.glTexParameteri(target, pname, param)
    fun bindAttribLocation(program: Int, index: Int, name: String) = GLES20.glBindAttribLocation(program, index, name)
    fun uniform1f(location: Int, x: Float) = GLES20.glUniform1f(location, x)
    fun bindBuffer(target: Int, buffer: Int) = GLES20.glBindBuffer(target, buffer)
    fun uniform1i(location: Int, x: Int) = GLES20.glUniform1i(location, x)
    /**
     * The texture parameter is passed as the framebuffer name; binding 0 returns to the default
     * framebuffer.
     */
    fun bindFramebuffer(target: Int, texture: Int) = GLES20.glBindFramebuffer(target, texture)
    fun uniform2fv(location: Int, count: Int, v: FloatArray, offset: Int) = GLES20.glUniform2fv(location, count, v, offset)
    fun bindTexture(target: Int, texture: Int) = GLES20.glBindTexture(target, texture)
    fun uniform3fv(location: Int, count: Int, v: FloatArray, offset: Int) = GLES20.glUniform3fv(location, count, v, offset)
    /**
     * Below API 18 nothing is bound, so attribute setup then has to be done on each draw.
     */
    fun bindVertexArray(array: Int) {
        if (Build.VERSION.SDK_INT < 18) return
        GLES30.glBindVertexArray(array)
    }

    fun uniform4fv(location: Int, count: Int, v: FloatArray, offset: Int) = GLES20.glUniform4fv(location, count, v, offset)
    fun blendFunc(sfactor: Int, dfactor: Int) = GLES20.glBlendFunc(sfactor, dfactor)
    fun uniformMatrix2fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) = GLES20.glUniformMatrix2fv(location, count, transpose, value, offset)
    fun blendFuncSeparate(srcRGB: Int, dstRGB: Int, srcAlpha: Int, dstAlpha: Int) = GLES20.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha)
    fun uniformMatrix4fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) = GLES20.glUniformMatrix4fv(location, count, transpose, value, offset)
    /**
     * size is in bytes and is narrowed to Int, so a value above Int.MAX_VALUE wraps. For a
     * GlShortBuffer of 100 elements, pass 200.
     */
    fun bufferData(target: Int, size: Long, buffer: GlBuffer, usage: Int) = GLES20.glBufferData(target, size.toInt(), buffer.buffer, usage)
    fun useProgram(program: Int) = GLES20.glUseProgram(program)
    /**
     * These getters return GL enum values so callers can build GL arguments without importing GLES
     * classes; they read no GL state and need no current context.
     */
    fun linkStatus(): Int = GLES20.GL_LINK_STATUS
    fun nearestFilter(): Int = GLES20.GL_NEAREST
    fun nearestMipmapFilter(): Int = GLES20.GL_NEAREST_MIPMAP_NEAREST
    fun zero(): Int = GLES20.GL_ZERO
    fun one(): Int = GLES20.GL_ONE
    fun oneMinusSrcAlpha(): Int = GLES20.GL_ONE_MINUS_SRC_ALPHA

    /**
     * InlinedApi is suppressed because the GLES30 constants are static final ints copied in at
     * compile time, so reading them does not load GLES30 on devices below API 18.
     */
    @SuppressLint("InlinedApi")
    fun r16fFormat(): Int = GLES30.GL_R16F

    @SuppressLint("InlinedApi")
    fun r32fFormat(): Int = GLES30.GL_R32F

    @SuppressLint("InlinedApi")
    fun r8Format(): Int = GLES30.GL_R8

    @SuppressLint("InlinedApi")
    fun redFormat(): Int = GLES30.GL_RED

    fun repeatWrap(): Int = GLES20.GL_REPEAT

    @SuppressLint("InlinedApi")
    fun rgFormat(): Int = GLES30.GL_RG

    @SuppressLint("InlinedApi")
    fun rg16fFormat(): Int = GLES30.GL_RG16F

    @SuppressLint("InlinedApi")
    fun rg32fFormat(): Int = GLES30.GL_RG32F
    /** GL_RG16_EXT: 16-bit normalized RG, from EXT_texture_norm16. */
    fun rg16Format(): Int = 0x822C
    /** GL_RG32F under the other name that GlTexture tests for. */
    fun rg32fAltFormat(): Int = GLES30.GL_RG32F

    @SuppressLint("InlinedApi")
    fun rg8Format(): Int = GLES30.GL_RG8

    fun rgbFormat(): Int = GLES20.GL_RGB

    @SuppressLint("InlinedApi")
    fun rgb16fFormat(): Int = GLES30.GL_RGB16F

    @SuppressLint("InlinedApi")
    fun rgb32fFormat(): Int = GLES30.GL_RGB32F

    fun rgb565Format(): Int = GLES20.GL_RGB565
    fun rgbaFormat(): Int = GLES20.GL_RGBA

    @SuppressLint("InlinedApi")
    fun rgba16fFormat(): Int = GLES30.GL_RGBA16F

    @SuppressLint("InlinedApi")
    fun rgba32fFormat(): Int = GLES30.GL_RGBA32F

    fun scissorTest(): Int = GLES20.GL_SCISSOR_TEST
    fun srcAlpha(): Int = GLES20.GL_SRC_ALPHA
    fun staticDraw(): Int = GLES20.GL_STATIC_DRAW
    fun stencilBufferBit(): Int = GLES20.GL_STENCIL_BUFFER_BIT
    fun stencilTest(): Int = GLES20.GL_STENCIL_TEST
    fun texture0(): Int = GLES20.GL_TEXTURE0
    fun texture2d(): Int = GLES20.GL_TEXTURE_2D
    fun textureMagFilter(): Int = GLES20.GL_TEXTURE_MAG_FILTER

    /**
     * This enum belongs to the EXT_texture_filter_anisotropic extension, so passing it to
     * texParameterf only has an effect where the driver supports that extension.
     */
    fun textureMaxAnisotropy(): Int = GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT
    fun textureMinFilter(): Int = GLES20.GL_TEXTURE_MIN_FILTER
    fun textureWrapS(): Int = GLES20.GL_TEXTURE_WRAP_S
    fun textureWrapT(): Int = GLES20.GL_TEXTURE_WRAP_T
    fun triangles(): Int = GLES20.GL_TRIANGLES
    fun triangleStrip(): Int = GLES20.GL_TRIANGLE_STRIP
    fun unitOne(): Int = 1
    fun unpackAlignment(): Int = GLES20.GL_UNPACK_ALIGNMENT
    fun unsignedByte(): Int = GLES20.GL_UNSIGNED_BYTE
    fun unsignedShort(): Int = GLES20.GL_UNSIGNED_SHORT
    fun vertexShader(): Int = GLES20.GL_VERTEX_SHADER
    fun viewport(): Int = GLES20.GL_VIEWPORT
    fun floatType(): Int = GLES20.GL_FLOAT
    fun always(): Int = GLES20.GL_ALWAYS
    fun arrayBuffer(): Int = GLES20.GL_ARRAY_BUFFER
    fun blend(): Int = GLES20.GL_BLEND
    fun clampToEdge(): Int = GLES20.GL_CLAMP_TO_EDGE
    fun colorAttachment0(): Int = GLES20.GL_COLOR_ATTACHMENT0
    fun colorBufferBit(): Int = GLES20.GL_COLOR_BUFFER_BIT
    fun compileStatus(): Int = GLES20.GL_COMPILE_STATUS
    fun fastest(): Int = GLES20.GL_FASTEST
    fun fragmentShader(): Int = GLES20.GL_FRAGMENT_SHADER
    fun framebuffer(): Int = GLES20.GL_FRAMEBUFFER
    fun framebufferBinding(): Int = GLES20.GL_FRAMEBUFFER_BINDING
    fun framebufferComplete(): Int = GLES20.GL_FRAMEBUFFER_COMPLETE
    fun framebufferIncompleteAttachment(): Int = GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT
    fun framebufferIncompleteDimensions(): Int = GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS
    fun framebufferIncompleteMissingAttachment(): Int = GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT
    fun framebufferUnsupported(): Int = GLES20.GL_FRAMEBUFFER_UNSUPPORTED
    fun generateMipmapHint(): Int = GLES20.GL_GENERATE_MIPMAP_HINT
    fun incr(): Int = GLES20.GL_INCR
    fun keep(): Int = GLES20.GL_KEEP
    fun less(): Int = GLES20.GL_LESS
    fun linearFilter(): Int = GLES20.GL_LINEAR
    fun linearMipmapLinear(): Int = GLES20.GL_LINEAR_MIPMAP_LINEAR
    fun linearMipmapNearest(): Int = GLES20.GL_LINEAR_MIPMAP_NEAREST
}
