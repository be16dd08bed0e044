package animation;

import rs.lib.mp.pixi.DisplayObject;
import tween.Tween;

/** Makes the {@link Tween}s of a display object's position. */
public final class Tweens {
    private Tweens() {
    }

    /** A tween of the y coordinate. */
    public static Tween createYTween(DisplayObject dob) {
        // The property reads y on each get, not once at creation.
        return new Tween(new Tween.Property() {
            @Override
            public float get() {
                return dob.getY();
            }

            @Override
            public void set(float value) {
                dob.setY(value);
            }
        });
    }

    /** A tween of the x coordinate. */
    public static Tween tweenX(DisplayObject dob) {
        // The property reads x on each get, not once at creation.
        return new Tween(new Tween.Property() {
            @Override
            public float get() {
                return dob.getX();
            }

            @Override
            public void set(float value) {
                dob.setX(value);
            }
        });
    }
}
