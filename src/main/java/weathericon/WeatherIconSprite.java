package weathericon;

import rs.lib.mp.pixi.TextureMovieClip;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.weather.MomentWeather;

/** A weather icon: the frame of the weather icon clip for the weather's icon type. */
public class WeatherIconSprite extends TextureMovieClip {
    /**
     * This is -1 until setWeather picks a type.
     */
    public int iconType = -1;
    /** Room the icon stands for beyond its own width, kept when icons of one type merge. */
    private float extraWidth;

    public WeatherIconSprite(TextureMovieClip clip) {
        super(clip.getFrames());
    }

    public void setWeather(MomentWeather weather, boolean isNight) {
        iconType = CoreStage.getThreadInstance().getWeatherIconPicker().pick(weather, isNight);
        // A type past the last frame of the clip shows the last frame.
        gotoAndStop(Math.min(iconType, getTotalFrames() - 1));
    }

    public float getExtraWidth() {
        return extraWidth;
    }

    public void setExtraWidth(float value) {
        extraWidth = value;
    }
}
