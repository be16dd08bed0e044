/*
 * Holds window rectangles for the distant village as one flat array read in groups of four.
 * WinterBuildingLights scales each group as x, y, width and height.
 */
package winter.scenery;

public class WindowData {
	/**
	 * There are 54 groups (216 values). The lights part skips the first 21 and draws the other 33.
	 * The length must stay a multiple of four and keep at least 21 groups, or the count passed to
	 * BuildingLights would be negative.
	 */
	public static final double[] windowData = new double[]{72.85D, 32.75D, 0.8D, 0.8D, 82.05D, 33.95D, 0.8D, 0.8D, 67.3D, 37.35D, 0.8D, 0.8D, 74.9D, 41.25D, 0.8D, 0.8D, 78.45D, 38.7D, 0.8D, 0.8D, 79.9D, 42.5D, 0.8D, 0.8D, 81.4D, 42.5D, 0.8D, 0.8D, 82.85D, 42.5D, 0.8D, 0.8D, 88.35D, 35.05D, 0.8D, 0.8D, 88.05D, 38.5D, 0.8D, 0.8D, 88.15D, 40.45D, 0.8D, 0.8D, 91.1D, 40.55D, 0.8D, 0.8D, 95.1D, 41.7D, 0.8D, 0.8D, 100.85D, 36.4D, 0.8D, 0.8D, 106.1D, 34.5D, 0.8D, 0.8D, 109.95D, 34.0D, 0.8D, 0.8D, 112.5D, 33.2D, 0.8D, 0.8D, 117.9D, 28.4D, 0.8D, 0.8D, 117.15D, 32.85D, 0.8D, 0.8D, 123.45D, 31.3D, 0.8D, 0.8D, 126.8D, 30.6D, 0.8D, 0.8D, 112.55D, 42.0D, 0.8D, 0.8D, 112.15D, 38.05D, 0.8D, 0.8D, 124.1D, 38.05D, 0.8D, 0.8D, 127.9D, 40.0D, 0.8D, 0.8D, 135.7D, 35.35D, 0.8D, 0.8D, 137.8D, 35.9D, 0.8D, 0.8D, 133.2D, 44.6D, 0.8D, 0.8D, 135.4D, 44.7D, 0.8D, 0.8D, 138.3D, 45.6D, 0.8D, 0.8D, 146.45D, 42.3D, 0.8D, 0.8D, 139.15D, 28.2D, 0.8D, 0.8D, 146.65D, 29.25D, 0.8D, 0.8D, 150.45D, 31.4D, 0.8D, 0.8D, 152.35D, 31.4D, 0.8D, 0.8D, 151.5D, 34.7D, 0.8D, 0.8D, 160.75D, 24.75D, 1.5D, 2.5D, 165.05D, 24.8D, 0.8D, 2.5D, 167.2D, 34.0D, 0.8D, 0.8D, 170.0D, 34.1D, 0.8D, 0.8D, 186.55D, 34.05D, 0.8D, 0.8D, 193.75D, 39.45D, 0.8D, 0.8D, 195.95D, 38.85D, 0.8D, 0.8D, 202.0D, 32.95D, 0.8D, 0.8D, 203.7D, 40.15D, 0.8D, 0.8D, 218.4D, 33.9D, 0.8D, 0.8D, 219.95D, 33.9D, 0.8D, 0.8D, 221.55D, 33.9D, 0.8D, 0.8D, 233.75D, 34.35D, 0.8D, 0.8D, 235.15D, 34.3D, 0.8D, 0.8D, 246.1D, 45.2D, 0.8D, 0.8D, 249.0D, 43.85D, 0.8D, 0.8D, 262.65D, 46.6D, 0.8D, 0.8D, 259.6D, 31.9D, 0.8D, 0.8D};
}
