package yo.lib.mp.model.landscape.ui;

import java.util.ArrayList;
import java.util.List;

/** The surprises that a landscape can show, as its manifest lists them. */
public final class LandscapeSurpriseMenuUi {
    private final List<LandscapeSurpriseMenuItem> children = new ArrayList<>();

    /**
     * The list itself, not a copy. Adding to it changes the menu.
     */
    public List<LandscapeSurpriseMenuItem> getChildren() {
        return children;
    }
}
