/*
 * Wraps a weather icon sprite in a control that takes no touches and whose size follows the
 * sprite, measured when built and again at every scale change.
 */
package weathericon;

import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.TextureMovieClip;
import yo.lib.mp.model.weather.MomentWeather;

/** A weather icon as a control, sized by its icon and scale, for layouts. */
public class WeatherIconView extends UiControl {
    private final WeatherIconSprite icon;

    public WeatherIconView(TextureMovieClip clip) {
        icon = new WeatherIconSprite(clip);
        buttonMode = false;
        setInteractive(false);
        addChild(icon);
        updateSize();
    }

    public void setWeather(MomentWeather weather, boolean isNight) {
        icon.setWeather(weather, isNight);
        setVisible(true);
    }

    @Override
    public void setScale(float scale) {
        // Scales the icon, not the control, then sizes the control to the scaled icon.
        icon.setScale(scale);
        updateSize();
    }

    private void updateSize() {
        setSizeInternal(icon.getWidth(), icon.getHeight(), true);
    }
}
