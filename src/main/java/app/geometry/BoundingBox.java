/*
 * Holds a polygon as a flat array of alternating x and y values. getBounds computes the
 * axis-aligned bounding rectangle on its first call and caches it, and contains hands the point
 * test to PolygonUtils.
 */
package app.geometry;

import rs.lib.mp.pixi.FloatRect;

public class BoundingBox {
	public double[] points;
	private FloatRect box = null;

	public BoundingBox(double[] points) {
		this.points = points;
	}

	public FloatRect getBounds() {
		if (this.box == null) {
			// n counts whole (x, y) pairs, so an odd trailing value is ignored. With fewer than
			// two values, getBounds returns null.
			int n = (int)(0.5f * points.length);
			for (int i = 0; i < n; i++) {
				double x = points[i * 2];
				double y = points[i * 2 + 1];
				if (this.box == null) {
					this.box = new FloatRect((float) x, (float) y, 0, 0);
				}
				else {
					if (x < this.box.getX()) {
						this.box.setWidth((float)(this.box.getWidth() + this.box.getX() - x));
						this.box.setX((float)x);
					}

					if (y < this.box.getY()) {
						this.box.setHeight((float)(this.box.getHeight() + this.box.getY() - y));
						this.box.setY((float)y);
					}

					if (x > this.box.getX() + this.box.getWidth()) {
						this.box.setWidth((float)(x - this.box.getX()));
					}

					if (y > this.box.getY() + this.box.getHeight()) {
						this.box.setHeight((float)(y - this.box.getY()));
					}
				}
			}
		}

		return box;
	}

	public boolean contains(double x, double y) {
		return PolygonUtils.contains(x, y, this.points);
	}
}
