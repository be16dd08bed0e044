/*
 * Erases the colour found at a tapped pixel from a source bitmap and writes the result into a
 * result bitmap. The HSV matching itself runs in the native library "hsv": the constructor sends
 * fixed hue, saturation and value thresholds, and setTolerance later sends per-channel min and max
 * bounds. Callers must set the source and result bitmaps before killColorAt. An optional mask
 * bitmap is then cut out of the result.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

@SuppressWarnings("unused")
public class ColorKiller {
    private static final String CLASS_NAME = ColorKiller.class.getCanonicalName();
    private Bitmap resultBitmap;
    private Bitmap sourceBitmap;
    private Bitmap maskBitmap;
    private final int mode;
    private float hueThreshold = 70;
    private float saturationThreshold = .15f;
    private float valueThreshold = 70;
    private int tolerance = 50;
    /**
     * Built from the starting tolerance of 50; setTolerance changes its value and recomputes its
     * HSV bounds.
     */
    private HsvTolerance toleranceHelper = new HsvTolerance(tolerance);

    /**
     * Thresholds are sent to native code right away, so the native side holds values before the
     * first tap.
     */
    public ColorKiller(int mode) {
        this.mode = mode;
        applyThresholds();
    }

    /** Passes the thresholds to the native code. */
    private void applyThresholds() {
        updateThresholdValues(getHueThreshold(), getSaturationThreshold(), getValueThreshold());
    }

    /**
     * Kill color relative to the given view's 2D coordinates.
     *
     * @param x x-coordinate.
     * @param y y-coordinate.
     * @return true if color killed, false otherwise.
     */
    public boolean killColorAt(float x, float y) {
        // Without a source bitmap there is nothing to sample, so the tap is reported as not
        // handled.
        if (sourceBitmap == null) {
            return false;
        }
        int viewHeight = sourceBitmap.getHeight();
        int viewWidth = sourceBitmap.getWidth();
        // Coordinates are cast to int, which drops the fraction: a tap at 12.7 samples pixel 12.
        int newTapCoordinateY = (int) y;
        int newTapCoordinateX = (int) x;
        // Taps outside the bitmap are rejected before native code receives them as indices.
        if (newTapCoordinateY < 0 || newTapCoordinateY >= viewHeight || newTapCoordinateX < 0 || newTapCoordinateX >= viewWidth) {
            return false;
        }
        // The native call takes y before x and gets no colour mask bitmap.
        processHsv(sourceBitmap, resultBitmap, null, newTapCoordinateY, newTapCoordinateX, mode);
        // DST_OUT clears each result pixel in proportion to the mask's alpha at that position, so
        // opaque mask areas become transparent.
        if (maskBitmap != null) {
            Canvas resultCanvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            resultCanvas.drawBitmap(maskBitmap, 0, 0, paint);
        }
        return true;
    }

    public float getHueThreshold() {
        return hueThreshold;
    }

    public float getSaturationThreshold() {
        return saturationThreshold;
    }

    public float getValueThreshold() {
        return valueThreshold;
    }

    private native void processHsv(Bitmap fromBitmap, Bitmap toBitmap, Bitmap colorMaskBitmap, int targetY, int targetX, int mode);

    /**
     * Frees the mask's pixel memory and nulls the field, so later taps skip the mask step.
     */
    public void recycleMaskBitmap() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    public void setResultBitmap(Bitmap value) {
        resultBitmap = value;
    }

    public void setSourceBitmap(Bitmap value) {
        sourceBitmap = value;
    }

    /**
     * HsvToleranceCalculator fills the helper's max and min arrays; indices 0, 1 and 2 hold hue,
     * saturation and value, sent to native as max then min per channel.
     */
    public void setTolerance(int value) {
        toleranceHelper.setValue(value);
        HsvToleranceCalculator.calculate(toleranceHelper);
        updateHSVThresholds(toleranceHelper.getMaxValues()[0], toleranceHelper.getMinValues()[0], toleranceHelper.getMaxValues()[1], toleranceHelper.getMinValues()[1], toleranceHelper.getMaxValues()[2], toleranceHelper.getMinValues()[2]);
    }

    private native void updateHSVThresholds(float hMax, float hMin, float sMax, float sMin, float vMax, float vMin);

    private native void updateThresholdValues(float hueThreshold, float saturationThreshold, float valueThreshold);

    static {
        // Runs once when the class loads, before any native method can be called.
        System.loadLibrary("hsv");
    }

    public static final int[] DEFAULT_HSV_THRESHOLDS = new int[]{40, 10, 10};
}
