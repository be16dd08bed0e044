/*
 * Puts one egg-hunt marker, egg number 4, into the right water-stones container when the part is
 * attached, scaled from the view's vector scale; detaching does nothing.
 */
package app.landscape;

import egg.EggMarker;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel;

public class EggPlacement extends LandscapePart
{

    @Override
    protected void doAttach() {
        EggHuntModel eggHunt = context.eggHuntModel;
        float vectorScale = getVectorScale();
        // The container must hold a child with this name, because the result is cast and used
        // below without a null check.
        DisplayObjectContainer parentContainer = (DisplayObjectContainer) getContainer().getChildByNameOrNull("rightWaterStones_mc");

        EggMarker eggSprite = new EggMarker(eggHunt.getEgg(4), getView());
        eggSprite.place(parentContainer, 322.0f, 865.95f);
        // The marker is drawn slightly smaller than the vector scale, e.g. a scale of 2.0 gives
        // 1.9.
        eggSprite.setScale(vectorScale * 0.95f);
        eggSprite.distance = 200.0f;

        parentContainer.addChild(eggSprite);
    }

    @Override
    protected void doDetach() {
    }
}
