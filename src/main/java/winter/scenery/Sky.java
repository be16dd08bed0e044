package winter.scenery;

import yo.lib.mp.gl.landscape.parts.SpritePart;

/** The valley's art "sky": the haze of the sky over the far hills. */
public class Sky extends SpritePart {
    public Sky() {
        // The name chooses the part's art.
        super("sky", 3000f);
    }
}
