package winter.scenery;

import yo.lib.mp.gl.landscape.parts.SpritePart;

/** The valley's art "cloud": a low cloud over the hills. */
public class Cloud extends SpritePart {
    public Cloud() {
        // The name chooses the part's art.
        super("cloud", 2000f);
    }
}
