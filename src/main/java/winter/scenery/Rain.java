package winter.scenery;

import yo.lib.mp.gl.landscape.parts.SpritePart;

/** Rain falling over the valley: its art "rain" shows while it rains. */
public class Rain extends SpritePart {
    public Rain() {
        // The name chooses the part's art.
        super("rain", 500f);
    }

    @Override
    protected void update() {
        super.update();
        // Without a display object this does nothing; otherwise the part shows only while it
        // rains, checked on every update.
        if (dob != null) dob.setVisible(context.getWeather().sky.precipitation.isRain());
    }
}
