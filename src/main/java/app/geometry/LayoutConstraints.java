/*
 * Holds mutable position, size and size limits; the minimums start as NaN and the maximums as
 * positive infinity.
 */
package app.geometry;

public final class LayoutConstraints {
   public float x;
   public float y;
   public float width;
   public float height;
   public float minWidth = Float.NaN;
   public float minHeight = Float.NaN;
   public float maxWidth = Float.POSITIVE_INFINITY;
   public float maxHeight = Float.POSITIVE_INFINITY;
}
