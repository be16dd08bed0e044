package yo.lib.mp.gl.landscape.parts;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * The runway's art at a distance, with its edge lights ("lights_mc") lit while the sun is down.
 */
public class RunawayPart extends SpritePart {

    public RunawayPart(String name, float distance) {
        super(name, distance);
    }

    @Override
    protected void update() {
        super.update();
        if (!(dob instanceof DisplayObjectContainer)) return;
        DisplayObject lights = find((DisplayObjectContainer) dob, "lights_mc");
        if (lights == null) return;
        // The lights show while the context's light is on, tinted with the "light" colouring at
        // the part's distance.
        boolean on = context.light.isOn();
        lights.setVisible(on);
        if (on) setDistanceColorTransform(lights, getDistance(), "light");
    }
}
