/*
 * Creates five lanterns, lantern1_mc to lantern5_mc, under lanterns_mc, each tinted at distance
 * 400.
 */
package app.landscape.airport;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class LanternGroup extends LandscapePart {
    public LanternGroup() {
        super("lanterns_mc");
        for (int i = 0; i < 5; i++) {
            String name = "lantern" + (i + 1) + "_mc";
            Lantern lantern = new Lantern(400, name);
            add(lantern);
        }
    }
}
