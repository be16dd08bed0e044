package rs.lib.mp.gl.ui;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.FloatRect;
import rs.lib.mp.pixi.SpriteBundleTask;
import rs.lib.mp.task.Task;

/**
 * A layer that the stage shows above everything else (a promo picture), made of the symbols of a
 * sprite bundle that loads on its own: "item0", "item1"...
 */
public class Overlay {
    private final Model model;

    public Overlay(SpriteBundleTask task, float width) {
        // The root is built at once. Its symbols can be read only after the task succeeds.
        model = new Model(new Root(task), width);
    }

    public Model model() {
        return model;
    }

    public void close() {
        // Disposes the root only; the task is left as it is.
        model.root.dispose();
    }

    public static class Model {
        private final Root root;
        private final float width;

        Model(Root root, float width) {
            this.root = root;
            this.width = width;
        }

        public Root getRoot() {
            return root;
        }

        public float getWidth() {
            return width;
        }
    }

    public static class Root extends Container {
        private final SpriteBundleTask task;

        Root(SpriteBundleTask task) {
            this.task = task;
        }

        public boolean isLoaded() {
            // A running task and a failed one both read false.
            return task.isSuccess();
        }

        public Task loadTask() {
            return task;
        }

        /** A new item holding the bundle's symbol "item" + index. */
        public Item createChild(int index) {
            Item item = new Item();
            // Call only once loaded. Index 0 asks for "item0".
            DisplayObject symbol = task.getSpriteTree().requireDisplayObject("item" + index);
            item.addChild(symbol);
            // Sized to the symbol, so bounds cover it.
            item.setSize(DisplayUtil.INSTANCE.getWidth(symbol), DisplayUtil.INSTANCE.getHeight(symbol));
            return item;
        }
    }

    public static class Item extends Container {
        public FloatRect bounds() {
            // In the parent's coordinates, as a new rect on each call.
            return new FloatRect(getX(), getY(), getWidth(), getHeight());
        }
    }
}
