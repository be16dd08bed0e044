package app.landscape;

import eggs.EggSprite;
import rs.lib.mp.pixi.Container;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel;

public class EggPlacement extends LandscapePart
{

    @Override
    protected void doAttach() {
        EggHuntModel eggHunt = context.eggHunt;
        float vectorScale = getVectorScale();
        // Assumes the landscape has a child named rightWaterStones_mc; SeasonLandscape adds that
        // part before this one. If it is missing, placeAt and addChild get null.
        Container parentContainer = (Container) getContainer().getChildByNameOrNull("rightWaterStones_mc");

        EggSprite eggSprite = new EggSprite(eggHunt.getEgg(4), getView());
        // These coordinates are in the vector space of rightWaterStones_mc, and the egg sits
        // beside those stones.
        eggSprite.placeAt(parentContainer, 322.0f, 865.95f);
        eggSprite.setScale(vectorScale * 0.95f);
        eggSprite.distance = 200.0f;

        parentContainer.addChild(eggSprite);
    }

    /**
     * Nothing is removed here; the sprite goes away with its parent container.
     */
    @Override
    protected void doDetach() {
    }
}
