package yo.lib.gl.ui.timeBar;

/** A temperature label to place on the time bar, at x. */
public class TemperatureItem {
    public final float temperature;
    public final float x;

    /**
     * Both values are fixed at creation.
     */
    public TemperatureItem(float temperature, float x) {
        this.temperature = temperature;
        this.x = x;
    }
}
