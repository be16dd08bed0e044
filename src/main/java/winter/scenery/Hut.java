package winter.scenery;

import yo.lib.mp.gl.landscape.parts.SpritePart;

/** The valley's art "hut": the hut on the hill, snowy in winter. */
public class Hut extends SpritePart {
    public Hut() {
        // The name chooses the part's art.
        super("hut", 1000f);
        // This marks the hut for winter snow.
        snowInWinter = true;
    }
}
