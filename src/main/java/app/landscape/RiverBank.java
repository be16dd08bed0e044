package app.landscape;

import yo.lib.mp.gl.landscape.parts.SpritePart;

/** The near bank of the river ("riverBank_mc"), snowed over in winter. */
public class RiverBank extends SpritePart {
    public RiverBank() {
        // The name and 400 go to SpritePart unchanged.
        super("riverBank_mc", 400f);
        // Set after super so this part snows over in winter.
        snowInWinter = true;
    }
}
