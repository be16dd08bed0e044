/*
 * A plain mutable rectangle with public float position and size fields.
 */
package app.geometry;

public final class Rect {
   public float x;
   public float y;
   public float width;
   public float height;
}
