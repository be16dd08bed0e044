/*
 * Fills a container's own size with one colour. A child TextureBitmap draws a shared 1x1 white
 * texture, tinted through its vertex colours. The white texture is made once per TextureManager,
 * when a rect first reaches a stage, and doLayout stretches the bitmap to the container's width
 * and height.
 */
package rs.lib.mp.pixi;

import android.graphics.Bitmap;

import java.util.WeakHashMap;

import app.texture.BitmapTexture;

/** A rectangle of one colour, the size of the container, drawn as a bitmap of a white texture. */
public class SolidRect extends Container {
    /**
     * The weak keys let a manager's white region be dropped once the manager itself is
     * unreachable.
     */
    private static final WeakHashMap<TextureManager, TextureRegion> WHITE = new WeakHashMap<>();

    protected final TextureBitmap bitmap = new TextureBitmap((TextureRegion) null);
    private int color = 0xffffff;

    public SolidRect() {
        addChild(bitmap);
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        // All four corners get the same colour, so the white pixel shows as a flat fill.
        for (int i = 0; i < 4; i++) bitmap.setVertexColor(i, color);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    protected void doStageAdded() {
        // An already textured bitmap keeps its region when the rect is added to a stage again.
        if (bitmap.getSubTextureOrNull() != null) return;
        TextureManager manager = getStage().getRenderer().getTextureManager();
        TextureRegion white = WHITE.get(manager);
        if (white == null) {
            Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            pixel.eraseColor(0xffffffff);
            white = new TextureRegion(BitmapTexture.fromBitmap(manager, pixel), new FloatRect(0f, 0f, 1f, 1f));
            WHITE.put(manager, white);
        }
        bitmap.setSubTextureOrNull(white);
        // Puts the colour back on the bitmap's vertices now that it has a texture.
        setColor(color);
        invalidate();
    }

    @Override
    protected void doLayout() {
        bitmap.setSize(getWidth(), getHeight());
    }
}
