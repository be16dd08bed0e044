/*
 * Draws a horizontal bar along the bottom edge of the host ForecastPanel. doAdded creates the bar
 * only once the outline is on a stage, because its thickness comes from the stage's UI scale.
 * update must run after doAdded, or the bar is still null, and it must run again whenever the host
 * resizes so the bar keeps the host's width.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SolidRect;

public class DayOutline extends DisplayObjectContainer {
	private ForecastPanel myHost;
	private SolidRect myTimeTop;
	int mySize;
	private SolidRect myRightDayEdge;
	private SolidRect myLeftDayEdge;
	private SolidRect myBottom;
	private SolidRect myTop;
	private SolidRect myRightTimeTop;
	private SolidRect myLeftTimeTop;
	private SolidRect myRightTimeEdge;
	private SolidRect myLeftTimeEdge;

	public DayOutline(ForecastPanel host) {
		myHost = host;
	}
	
	@Override
	protected void doAdded() {
		super.doAdded();
		// The thickness is twice the UI scale, cut down to an int: a scale of 1.5 gives 3 pixels
		// and 1.75 also gives 3.
		mySize = (int)(getStage().getUiManager().getScale() * 2);
		myTimeTop = new SolidRect();
		myTimeTop.setHeight(mySize);
		addChild(myTimeTop);
		
	}

	public void update() {
		myTimeTop.setX(0);
		myTimeTop.setWidth(myHost.getWidth());
		// The y position places the bar's bottom edge on the host's bottom edge.
		myTimeTop.setY(myHost.getHeight() - mySize);
		
	}

	
}
