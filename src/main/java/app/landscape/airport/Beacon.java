/*
 * Sprite part for one runway beacon. Its update tints the grass and the beacon body as ground for
 * the part's distance. The light is shown, with its own light tint, only while the landscape light
 * is on.
 */
package app.landscape.airport;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureBitmap;

import yo.lib.mp.gl.landscape.parts.SpritePart;

public class Beacon extends SpritePart {
    public Beacon(String path, float distance) {
        super(path, distance);
    }

    protected void update() {
        boolean light = this.context.light.isOn();
        DisplayObjectContainer container = this.getContainer();
        TextureBitmap grass = (TextureBitmap)container.getChildByNameOrNull("grass_mc");
        if (grass != null) {
            this.setDistanceColorTransform(grass, this.getDistance(), "ground");
        }
        DisplayObjectContainer beacon = (DisplayObjectContainer)container.getChildByNameOrNull("beacon_mc");
        if (beacon != null) {
            this.setDistanceColorTransform(beacon.getChildByNameOrNull("body_mc"), this.getDistance(), "ground");
            // When the lights are off, the light bitmap is hidden and left untinted. It gets the
            // light tint only when the lights are on.
            TextureBitmap beaconLight = (TextureBitmap)beacon.getChildByNameOrNull("light_mc");
            if (beaconLight != null) {
                beaconLight.setVisible(light);
            }

            if (light) {
                this.setDistanceColorTransform(beaconLight, this.getDistance(), "light");
            }
        }
    }
}
