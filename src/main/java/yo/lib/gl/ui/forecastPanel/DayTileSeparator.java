/*
 * Draws a divider between day tiles that is hidden while selected and shown otherwise. The divider
 * has no content of its own and always uses its default skin.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.gl.ui.UiComponent;

public class DayTileSeparator extends UiComponent {
	private boolean myIsSelected = false;
	
	// skins
	public DisplayObject selectedSkin;

	public DayTileSeparator() {
		super(null);
	}

	protected void doInit() {
	}

	/**
	 * The selectedSkin field is not consulted here, so only the default skin is ever shown.
	 */
	protected DisplayObject doPickSkin() {
		return getDefaultSkin();
	}

	public void setSelected(boolean b) {
		if (myIsSelected == b) return;
		myIsSelected = b;
		setVisible(!b);
		invalidateAll();
	}
}
