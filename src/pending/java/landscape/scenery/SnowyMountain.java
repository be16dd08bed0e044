package landscape.scenery;

import yo.lib.mp.gl.landscape.parts.LayerPart;

public class SnowyMountain extends LayerPart {

	/**
	 * The distance is passed unchanged to the layer part.
	 */
	public SnowyMountain(String name, float distance) {
		super(name, distance);
	}

}
