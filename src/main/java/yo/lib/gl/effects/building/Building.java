package yo.lib.gl.effects.building;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.effects.building.lights.BuildingLights;

/**
 * A building of a landscape: the display object of its body and the lights of its windows, shown
 * just over the body, at its place. The window rectangles are in the body's coordinates.
 */
public class Building {
	public final DisplayObject dob;
	public final BuildingLights lights;

	public Building(DisplayObject dob, BuildingLights lights) {
		this.dob = dob;
		this.lights = lights;
		// Without a body in the tree the lights have nowhere to show.
		if (dob != null && dob.parent != null) {
			DisplayObjectContainer parent = dob.parent;
			// Placed right above the body, so the lights draw over it and under what follows.
			parent.addChildAt(lights, parent.getChildren().indexOf(dob) + 1);
			// The same origin as the body, so window rectangles in body coordinates line up.
			lights.setX(dob.getX());
			lights.setY(dob.getY());
		}
	}

	public void dispose() {
		// The lights have a parent only when the body had one at construction.
		if (lights.parent != null) {
			lights.parent.removeChild(lights);
		}
		lights.dispose();
	}
}
