/*
 * Owns the drawing state of one GL context. beginFrame clears the screen and fills a pixel-to-clip
 * projection. modelView folds that projection into an object's world transform. drawBitmap moves a
 * bitmap's corners to stage pixels on the CPU, packs them with texture coordinates and colours
 * into one shared buffer, and draws them with a sprite program made on first use. Both read the
 * projection, so beginFrame comes first in each frame.
 */
package rs.lib.mp.pixi;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;

import graphics.gl.GlApi;

/**
 * The GL state of one context: the stage projection, the sprite program and the vertex data of
 * a quad. A new one is made for each new context.
 */
public class RenderState {
    /** Floats per vertex: x, y, u, v, light rgba, cover rgba. */
    private static final int STRIDE = 12;

    private final Renderer renderer;
    private final float[] projection = new float[16];
    private final float[] modelView = new float[16];
    /**
     * Four vertices of STRIDE floats, 48 in all, refilled for each bitmap.
     */
    private final float[] vertexData = new float[4 * STRIDE];
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(4 * STRIDE * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    private Shader spriteShader;

    public RenderState(Renderer renderer) {
        this.renderer = renderer;
    }

    /** Sets the viewport and the projection of stage pixels (y down) to clip space, and clears. */
    void beginFrame(int width, int height, float[] background) {
        GlApi api = GlApi.INSTANCE;
        api.setViewport(0, 0, width, height);
        api.setClearColor(background[0], background[1], background[2], 1f);
        api.clear(GLES20.GL_COLOR_BUFFER_BIT);
        float[] p = projection;
        java.util.Arrays.fill(p, 0f);
        // Maps x to 2x/width - 1 and y to 1 - 2y/height: at 800 by 600, x 0 goes to -1, x 800 to
        // 1, y 0 to 1 and y 600 to -1; a zero size leaves that axis scale at 0.
        p[0] = width > 0 ? 2f / width : 0f;
        p[5] = height > 0 ? -2f / height : 0f;
        p[10] = 1f;
        p[12] = -1f;
        p[13] = 1f;
        p[15] = 1f;
    }

    /** The projection times a display object's world transform, as a column-major mat4. */
    public float[] modelView(float[] world) {
        float[] p = projection;
        float[] m = modelView;
        java.util.Arrays.fill(m, 0f);
        // The world transform is read as [a, b, tx, c, d, ty], as drawBitmap reads it; since the
        // projection only scales and shifts, each entry is scaled per axis and the offsets added.
        // The array is reused by the next call.
        m[0] = p[0] * world[0];
        m[1] = p[5] * world[3];
        m[4] = p[0] * world[1];
        m[5] = p[5] * world[4];
        m[10] = 1f;
        m[12] = p[0] * world[2] + p[12];
        m[13] = p[5] * world[5] + p[13];
        m[15] = 1f;
        return m;
    }

    /** Draws the bitmap's region as a quad; false when there is nothing to draw yet. */
    boolean drawBitmap(TextureBitmap bitmap) {
        TextureRegion region = bitmap.getSubTextureOrNull();
        if (region == null) return false;
        Texture texture = region.getTexture();
        if (!texture.isLoaded() && !texture.upload()) return false;
        if (spriteShader == null) {
            spriteShader = renderer.getShaderFactory().createProgram(renderer, "shaders/sprite.glsl", Collections.emptySet());
        }
        FloatRect frame = region.getFrame();
        float[] positions = bitmap.getVertices();
        float w = frame.getWidth();
        float h = frame.getHeight();
        // At least 1, so an unsized texture does not divide by zero; a frame at x 64, width 32, in
        // a 256-wide texture gives u from 0.25 to 0.375.
        float tw = Math.max(1, texture.getWidth());
        float th = Math.max(1, texture.getHeight());
        float u0 = frame.getX() / tw;
        float v0 = frame.getY() / th;
        float u1 = (frame.getX() + w) / tw;
        float v1 = (frame.getY() + h) / th;
        // Corners go top-left, top-right, bottom-right, bottom-left, matching the uvs; lights and
        // covers need four floats per corner, 16 each.
        float[] corners = positions != null ? positions : new float[]{0f, 0f, w, 0f, w, h, 0f, h};
        float[] uvs = {u0, v0, u1, v0, u1, v1, u0, v1};
        float[] world = bitmap.getWorldTransform();
        float alpha = bitmap.getWorldAlpha();
        float[] lights = bitmap.getLights();
        float[] covers = bitmap.getCovers();
        float[] d = vertexData;
        for (int i = 0; i < 4; i++) {
            float x = corners[i * 2];
            float y = corners[i * 2 + 1];
            int o = i * STRIDE;
            d[o] = world[0] * x + world[1] * y + world[2];
            d[o + 1] = world[3] * x + world[4] * y + world[5];
            d[o + 2] = uvs[i * 2];
            d[o + 3] = uvs[i * 2 + 1];
            for (int c = 0; c < 4; c++) {
                // Alpha scales only the light's alpha component.
                d[o + 4 + c] = lights[i * 4 + c] * (c == 3 ? alpha : 1f);
                d[o + 8 + c] = covers[i * 4 + c];
            }
        }
        vertexBuffer.position(0);
        vertexBuffer.put(d);
        GlApi api = GlApi.INSTANCE;
        spriteShader.bind();
        spriteShader.setMatrix("uProjection", projection, 1);
        spriteShader.setInt("uTexture", 0);
        texture.bind(0);
        api.setBlendMode(bitmap.blendMode);
        for (int a = 0; a < 4; a++) {
            // Float offsets of position, uv, light and cover within each 48-byte vertex.
            vertexBuffer.position(a == 0 ? 0 : a == 1 ? 2 : a == 2 ? 4 : 8);
            api.enableVertexAttribArray(a);
            GLES20.glVertexAttribPointer(a, a < 2 ? 2 : 4, GLES20.GL_FLOAT, false, STRIDE * 4, vertexBuffer);
        }
        // A fan over the four corners makes two triangles.
        api.drawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        return true;
    }
}
