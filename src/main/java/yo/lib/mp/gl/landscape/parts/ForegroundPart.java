/*
 * Loads the plants' sprite bundle when the part is attached, adds its root to the part's container
 * and recolours it at the part's parallax distance on each change of light, weather or everything;
 * detaching disposes the plants and the load task.
 */
package yo.lib.mp.gl.landscape.parts;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SpriteBundleLoadTask;
import rs.lib.mp.task.TaskEvent;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * Plants in front of the landscape, from their own sprite bundle (assetPath + ".png" and ".json"),
 * put on top of the art once loaded and coloured at their distance.
 */
public class ForegroundPart extends LandscapePart {
    public String assetPath;
    private SpriteBundleLoadTask task;
    private DisplayObject plants;

    public ForegroundPart(String name) {
        super(null, name);
    }

    @Override
    protected void doAttach() {
        task = new SpriteBundleLoadTask(getLandscape().getRenderer(), assetPath, 0);
        task.onFinishSignal.add((EventListener<TaskEvent>) e -> {
            // The load ends later, so a part that was detached meanwhile, or a failed load, adds
            // nothing and plants stays null.
            if (!isAttached || !task.isSuccess()) return;
            DisplayObjectContainer root = task.getSpriteTree().getRoot();
            root.name = name;
            plants = root;
            getContainer().addChild(root);
            update();
        });
        task.start();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        // Until the load has ended, plants is null and there is nothing to recolour.
        if (plants != null && (delta.all || delta.light || delta.weather)) update();
    }

    @Override
    protected void doDetach() {
        if (plants != null) plants.dispose();
        // Clearing plants stops a later context change from recolouring a disposed object.
        plants = null;
        task.dispose();
    }

    private void update() {
        setDistanceColorTransform(plants, getParallaxDistance());
    }
}
