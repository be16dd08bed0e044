/*
 * Draws a tile skin made of two layers, a back and a front, stacked in that order. On layout both
 * layers are stretched to the skin's size. Press state is passed on to each layer that implements
 * Pressable.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.mp.gl.ui.Pressable;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayUtil;

public class DayTileSkin extends Container implements Pressable {
	private DisplayObject myBack;
	private DisplayObject myFront;

	public DayTileSkin(DisplayObject front, DisplayObject back) {
		myFront = front;
		myBack = back;
		// The back is added first, so it draws beneath the front.
		addChild(myBack);
		addChild(front);
		
	}

	@Override
	protected void doLayout() {
		DisplayUtil.INSTANCE.setSize(myBack, getWidth(), getHeight());
		DisplayUtil.INSTANCE.setSize(myFront, getWidth(), getHeight());
	}

	@Override
	public void setPressed(boolean value) {
		// A layer that does not implement Pressable ignores the press state.
		if (myFront instanceof Pressable) {
			((Pressable)myFront).setPressed(value);
		}
		if (myBack instanceof Pressable) {
			((Pressable)myBack).setPressed(value);
		}
	}
}
