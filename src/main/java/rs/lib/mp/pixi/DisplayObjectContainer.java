/*
 * Keeps an ordered list of children and keeps each child's parent link and stage root in step with
 * the container. Adding detaches a child from any old parent, inserts it and hands down the stage
 * if there is one; removing clears both. Stage changes and disposal walk the children over copies
 * of the list, so a child may leave it mid-loop.
 */
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

/** A display object with children, drawn in order: the last child is on top. */
public class DisplayObjectContainer extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        // The live list: changes made through it skip the parent and stage updates.
        return children;
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject child : children) {
            // The first match in list order wins; a null name throws.
            if (name.equals(child.name)) return child;
        }
        return null;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    /** Adds at the index; -1 adds on top. A child of another container is moved here. */
    public void addChildAt(DisplayObject child, int index) {
        // A child already here is taken out first, so the index counts without it: [a, b, c] with
        // a at 2 gives [b, c, a].
        if (child.parent != null) child.parent.removeChild(child);
        if (index < 0 || index > children.size()) index = children.size();
        children.add(index, child);
        child.parent = this;
        child.doAdded();
        if (getStage() != null) child.setStageRoot(getStage());
    }

    public void removeChild(DisplayObject child) {
        if (!children.remove(child)) return;
        child.parent = null;
        child.setStageRoot(null);
    }

    public void removeChildren() {
        for (DisplayObject child : new ArrayList<>(children)) removeChild(child);
    }

    @Override
    void stageAdded(GlStage root) {
        super.stageAdded(root);
        for (DisplayObject child : new ArrayList<>(children)) child.setStageRoot(root);
    }

    @Override
    void stageRemoved() {
        for (DisplayObject child : new ArrayList<>(children)) child.setStageRoot(null);
        super.stageRemoved();
    }

    @Override
    public void updateTransform() {
        super.updateTransform();
        for (DisplayObject child : children) child.updateTransform();
    }

    /** Called before the children are disposed. */
    protected void doBeforeChildrenDispose() {
    }

    @Override
    public void dispose() {
        if (isDisposed()) return;
        doBeforeChildrenDispose();
        for (DisplayObject child : new ArrayList<>(children)) child.dispose();
        super.dispose();
    }
}
