/*
 * Sprite part type used for MountainsLayer's third layer, adding no behavior.
 */
package landscape.scenery;

import yo.lib.mp.gl.landscape.parts.SpritePart;

public class SnowyMountain extends SpritePart {

	public SnowyMountain(String name, float distance) {
		super(name, distance);
	}

}
