package app.tutorial;

/** What the GL tutorials share. */
public final class TutorialUtils {
    /** The width of the tutorial finger's art, in art pixels; its tip is at the middle of its top. */
    private static final float FINGER_ART_WIDTH = 144f;
    /** How wide the finger shows, in UI units: the size of a touch target. */
    private static final float FINGER_WIDTH = 48f;

    private TutorialUtils() {
    }

    /** The scale of the tutorial art in UI units; times the UI scale it is the scale on the screen. */
    public static float getScale() {
        return FINGER_WIDTH / FINGER_ART_WIDTH;
    }
}
