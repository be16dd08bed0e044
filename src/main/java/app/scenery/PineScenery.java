/*
 * Landscape part that wraps each pine clip under its container as a PineTree and drives their sway
 * from one shared DelayTimer. doAttach builds the trees, leaving out trunk_mc, and then updates
 * the ticker. The ticker runs only while the part is playing, trees exist and wind is nonzero, and
 * every tick calls tick() on each tree. Context changes are passed to each tree, and weather
 * changes re-evaluate the ticker. doDetach stops the ticker and disposes the trees. doDispose
 * removes the listener and nulls the ticker, so doDetach, which calls ticker.stop(), has to run
 * before it.
 */
package app.scenery;

import text.StringUtils;

import java.util.ArrayList;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;

import timer.DelayTimer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;

import core.Logger;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SpritePart;

public class PineScenery extends LandscapePart {
    private ArrayList<PineTree> trees;
    /**
     * Runs once per timer tick over the current tree list. It only fires while the ticker runs,
     * and the ticker runs only while trees is non-null.
     */
    private EventListener tickListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event e) {
            for (int i = 0; i < trees.size(); i++) {
                trees.get(i).tick();
            }
        }
    };
    private DelayTimer ticker;

    public PineScenery() {
        super("pine_mc");

        // About 30 ticks per second, scaled by the time factor
        ticker = new DelayTimer((long) (Logger.timeScale * 33.333332F));
        ticker.onTick.add(tickListener);
        // This child is named trunk_mc, the same name doAttach skips, so the trunk is never
        // wrapped as a swaying tree.
        add(new SpritePart("trunk_mc", 400));
    }

    private void updateTicker() {
        float wind = context.getWindSpeed();
        // Only zero wind stops the ticker, and negative speeds still sway. A null trees list means
        // the part is not attached, so nothing should tick.
        boolean windEnabled = isPlay() && trees != null && wind != 0;
        ticker.setRunning(windEnabled);
    }

    private void update() {
        updateTicker();
    }

    @Override
    protected void doAttach () {
        // Without a display object nothing is scanned and trees stays null. That keeps the ticker
        // off and makes the detach and context handlers return early.
        if (this.dob == null) return;

        trees = new ArrayList<>();

        ArrayList<DisplayObjectContainer> children = new ArrayList<>();
        int count = getContainer().getChildren().size();
        for(int i=0; i<count; i++) {
            // Every child is expected to be a DisplayObjectContainer, because the cast throws on
            // any other type.
            DisplayObjectContainer child = (DisplayObjectContainer) getContainer().getChildAt(i);
            if (child == null) continue;
            if (!StringUtils.areEqual(child.name, "trunk_mc")) {
                children.add(child);
            }
        }

        count = children.size();
        for (int i=0; i < count; i++) {
            DisplayObjectContainer dob = children.get(i);
            PineTree tree = new PineTree(context, dob, getVectorScale());
            trees.add(tree);
        }

        // The ticker is evaluated only after the trees exist, because updateTicker treats a null
        // list as not ready.
        update();
    }

    @Override
    protected void doDetach() {
        // The ticker is stopped before the list is cleared, so no later tick can iterate a null
        // list.
        ticker.stop();
        if (trees == null) return;
        for (int i=0; i < trees.size(); i++) {
            trees.get(i).dispose();
        }
        trees = null;
    }

    @Override
    protected void doDispose() {
        ticker.onTick.remove(tickListener);
        ticker.stop();
        ticker = null;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta pdelta) {
        if (trees == null) return;

        for (int i=0; i < trees.size(); i++) {
            trees.get(i).onContextChange(pdelta);
        }

        // Each tree has already refreshed itself above. A weather change can change wind speed, so
        // only then is the ticker re-checked, and light-only changes leave it as it is.
        if (pdelta.all || pdelta.weather) {
            update();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        // Pausing or resuming uses the same condition as update, so the ticker follows the play
        // state.
        updateTicker();
    }
}
