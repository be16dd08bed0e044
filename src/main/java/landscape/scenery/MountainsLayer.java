/*
 * Builds the mountain landscape from five sprite layers, one per entry in distances, nearest
 * first, and then adds the smoke part on top.
 */
package landscape.scenery;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SpritePart;

public class MountainsLayer extends LandscapePart {

    public static float[] distances = new float[]{750.0f, 1500.0f, 3000.0f, 5000.0f, 7000.0f};


    public MountainsLayer() {
        super("mountains_mc");

        int i = 0; 
        while(i < distances.length) {
            float distance = distances[i];
            // Incrementing before use makes names run mountain1_mc to mountain5_mc, so distance
            // 3000 becomes mountain3_mc, the SnowyMountain.
            i += 1;
            String layerName = "mountain" + i + "_mc";
            SpritePart layer = (i == 3) ? new SnowyMountain(layerName, distance) : new SpritePart(layerName, distance);
            // Only layers 3 and 4 (3000 and 5000) show winter snow.
            if (i == 3 || i == 4) {
                layer.snowInWinter = true;
            } else {
                layer.snowInWinter = false;
            }
            layer.setParallaxDistance(distance);

            add(layer);
        }

        add(new SmokePart());
    }

}
