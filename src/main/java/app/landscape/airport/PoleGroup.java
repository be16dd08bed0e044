/*
 * Creates poles at distance 400 under poles_mc.
 */
package app.landscape.airport;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class PoleGroup extends LandscapePart {
    public PoleGroup() {
        super("poles_mc");
        // Counting i from 1 to 4 gives four poles, named pole2_mc through pole5_mc.
        for (int i = 1; i < 5; i++) {
            String name = "pole" + (i + 1) + "_mc";
            Pole pole = new Pole(400.0f, name);
            add(pole);
        }
    }
}
