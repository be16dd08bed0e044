/*
 * Mutable holder for four integer margins: top, bottom, left and right.
 */
package app.util;

public final class Margins {
	public int top;
	public int bottom;
	public int left;
	public int right;
}
