package app.hud;

import app.geometry.BoxLayout;
import yo.lib.mp.gl.landscape.core.LandscapeContext;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.ui.LayoutContainer;
import rs.lib.mp.ui.Panel;

/**
 * A skinned panel of the HUD's info flow, bound to the HUD's context (the landscape's world). Its
 * {@link #view} is the panel's content, which a subclass fills and disables.
 */
public class HudWidget extends Panel {
    protected final LandscapeContext context;
    protected final UiControl view;

    public HudWidget(LandscapeContext context) {
        // The content is a container laid out by a new BoxLayout.
        super(new LayoutContainer(new BoxLayout()));
        this.context = context;
        // Read once here. The field keeps the content the panel had at construction.
        view = getContent();
    }
}
