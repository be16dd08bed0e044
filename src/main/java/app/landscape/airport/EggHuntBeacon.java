/*
 * On attach, places the marker for egg 3 inside the beacon1_mc container at fixed landscape
 * coordinates. The marker is scaled to 0.8 of the vector scale and given a distance of 50.
 */
package app.landscape.airport;

import rs.lib.mp.pixi.DisplayObjectContainer;

import egg.EggMarker;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.landscape.eggHunt.Egg;
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel;

public class EggHuntBeacon extends LandscapePart {

    @Override
    protected void doAttach () {
        EggHuntModel eggHuntModel = context.eggHuntModel;
        float scale = getVectorScale();
        DisplayObjectContainer beacon1 = (DisplayObjectContainer) getContainer().getChildByNameOrNull("beacon1_mc");
        Egg egg = eggHuntModel.getEgg(3);
        EggMarker eggMarker = new EggMarker(egg, getView());
        eggMarker.place(beacon1, 308.35f, 926.75f);
        eggMarker.setScale(scale * 0.8f);
        eggMarker.distance = 50;

        // Index 0 puts the marker first in the beacon's child list, behind the beacon's other
        // children.
        beacon1.addChildAt(eggMarker, 0);
    }

    @Override
    protected void doDetach () {

    }
}
