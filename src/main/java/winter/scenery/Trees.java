package winter.scenery;

import yo.lib.mp.gl.landscape.parts.SpritePart;

/** The valley's art "trees": the trees along the river, snowy in winter. */
public class Trees extends SpritePart {
    public Trees() {
        // The name chooses the part's art.
        super("trees", 1200f);
        // This marks the trees for winter snow.
        snowInWinter = true;
    }
}
