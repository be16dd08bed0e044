package app.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.texture.BitmapTexture;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.Texture;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.pixi.TextureRegion;

/**
 * A line of text in a style and colour, drawn through android.graphics into a texture. Its size
 * is that of the text (at most the max width, when one is set), or the width it is given, in which
 * the text stands by {@link #align}; measured as soon as the text or the style changes; the
 * texture is drawn again when the field is next laid out on a stage.
 */
public class TextField extends DisplayObjectContainer {
    /** Where the text stands in a given width: 0 at the start, 1 in the centre, 2 at the end. */
    public int align;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextStyle style;
    private String text = "";
    /**
     * RGB only: doLayout adds full alpha when drawing.
     */
    private int color = 0xffffff;
    private float width;
    private float height;
    private float textWidth;
    /**
     * NaN means no limit; fixedWidth uses NaN in the same way.
     */
    private float maxWidth = Float.NaN;
    private float fixedWidth = Float.NaN;
    private TextureBitmap bitmap;
    private Texture texture;

    public TextField(TextStyle style) {
        setStyle(style);
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        if (value == null) value = "";
        // The same text again causes no new measuring or redraw.
        if (text.equals(value)) return;
        text = value;
        measure();
    }

    public TextStyle getStyle() {
        return style;
    }

    public void setStyle(TextStyle value) {
        style = value;
        paint.setTextSize(value.getSize());
        paint.setTypeface(value.getTypeface());
        measure();
    }

    public void setFontStyle(TextStyle value) {
        setStyle(value);
    }

    @Override
    public void setColor(int value) {
        if (color == value) return;
        color = value;
        invalidate();
    }

    @Override
    public int getColor() {
        return color;
    }

    /** The width the text is cut to; NaN for none. */
    public void setMaxWidth(float value) {
        maxWidth = value;
        measure();
    }

    /** Gives the field a width of its own, whatever its text. */
    public void setWidth(float value) {
        fixedWidth = value;
        measure();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    private void measure() {
        // Rounded up to whole pixels because doLayout casts the size to int. Empty text measures
        // 0, and its height is also 0, so nothing is drawn.
        float w = text.isEmpty() ? 0f : (float) Math.ceil(paint.measureText(text));
        if (!Float.isNaN(maxWidth)) w = Math.min(w, maxWidth);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // A fixed width replaces the measured one; textWidth keeps the text's own width for
        // alignment.
        width = Float.isNaN(fixedWidth) ? w : fixedWidth;
        textWidth = w;
        height = text.isEmpty() ? 0f : (float) Math.ceil(metrics.descent - metrics.ascent);
        invalidate();
    }

    @Override
    protected void doStageAdded() {
        invalidate();
    }

    @Override
    protected void doLayout() {
        GlStage stage = getStage();
        // A texture needs the stage's renderer; doStageAdded invalidates so the field is drawn
        // once it is added.
        if (stage == null) return;
        // The old image and texture are dropped on every layout, so only one child and one texture
        // live at a time.
        if (bitmap != null) {
            removeChild(bitmap);
            bitmap = null;
        }
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
        int w = (int) width;
        int h = (int) height;
        // Zero size (empty text, or a width of 0) leaves the field with no child.
        if (w <= 0 || h <= 0) return;
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        paint.setColor(0xff000000 | color);
        // With width 100 and text 60 wide, align 1 gives x 20 and align 2 gives x 40.
        float x = align == 1 ? (width - textWidth) / 2 : align == 2 ? width - textWidth : 0f;
        // A baseline at minus the ascent puts the top of the text at the top of the image.
        new Canvas(image).drawText(text, x, -paint.getFontMetrics().ascent, paint);
        texture = BitmapTexture.fromBitmap(stage.getRenderer().getTextureManager(), image);
        bitmap = new TextureBitmap(new TextureRegion(texture));
        addChild(bitmap);
    }

    @Override
    protected void doDispose() {
        if (texture != null) texture.dispose();
        texture = null;
    }
}
