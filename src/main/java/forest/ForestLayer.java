package forest;

import yo.lib.mp.gl.landscape.parts.SpritePart;

/** The forest behind the pond ("forest_mc"), snowed over in winter. */
public class ForestLayer extends SpritePart {
    public ForestLayer() {
        super("forest_mc", 400f);
        // Set in the constructor, so it holds from the first attach.
        snowInWinter = true;
    }
}
