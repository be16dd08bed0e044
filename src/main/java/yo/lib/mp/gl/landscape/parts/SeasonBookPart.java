package yo.lib.mp.gl.landscape.parts;

import java.util.ArrayList;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * The landscape's season book: its parts find their art on the page of the current season (the
 * child named "winter", "summer"...) when the art has one, else in the landscape's own tree, and
 * move to the new page when the season turns.
 */
public class SeasonBookPart extends LandscapePart {
    private DisplayObjectContainer page;

    public SeasonBookPart(String name) {
        super(null, name);
    }

    @Override
    public DisplayObjectContainer getContainer() {
        // Children look up their art on the page when there is one.
        return page != null ? page : super.getContainer();
    }

    @Override
    protected void doAttach() {
        page = findPage();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        // Only full changes can turn the season, and nothing moves while the page stays the same.
        if (!delta.all || findPage() == page) return;
        // Children detach from the old page before it is swapped, then attach to the new one.
        for (LandscapePart child : getChildren()) child.detach();
        if (page != null) page.setVisible(false);
        page = findPage();
        if (page != null) page.setVisible(true);
        // Loops over a copy, so the child list can change during attach without breaking the loop.
        for (LandscapePart child : new ArrayList<>(getChildren())) child.attach(landscape);
    }

    private DisplayObjectContainer findPage() {
        // A missing page, or one that is not a container, gives null, and the landscape's own tree
        // is used.
        DisplayObject page = super.getContainer().getChildByNameOrNull(context.getSeasonId());
        return page instanceof DisplayObjectContainer ? (DisplayObjectContainer) page : null;
    }
}
