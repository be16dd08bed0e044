package device;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GL driver of the device, on top of Robolectric's GLES20 shadow (which gives
 * object ids and compile and link status): it answers the queries that the program needs to go
 * on, as an OpenGL ES 2.0 driver would. It draws nothing.
 */
@Implements(GLES20.class)
public class GlDriver extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VERSION: return "OpenGL ES 2.0 (stand-in)";
            case GLES20.GL_VENDOR: return "stand-in";
            case GLES20.GL_RENDERER: return "stand-in";
            case GLES20.GL_EXTENSIONS: return "GL_OES_rgb8_rgba8 GL_OES_texture_npot";
            default: return null;
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // Other pnames leave params unchanged; a real driver fills them.
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = 4096;
    }
}
