/*
 * Draws a green rectangle marking the live moment; its size is set once it is on a stage.
 */
package yo.lib.gl.ui.timeBar;

import rs.lib.mp.pixi.SolidRect;

public class LiveMark extends SolidRect {
	public static final float LINE_WIDTH = 3;

	public LiveMark(TimeBar bar) {
		setColor(0x2FA900);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
	    // Width is 3 units times the UI scale (6 at scale 2); height is fixed at 20.
	    setSize(LINE_WIDTH * getStage().getUiManager().getScale(), 20);
	}
}
