package yo.lib.gl.effects.building.lights;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SolidRect;

/**
 * The windows of a building, each a rectangle of its lamp's colour, grouped in rooms: a window
 * added belongs to the room numbered {@link #currentRoomCount} at the time. {@link #complete}
 * makes the window rectangles once all are added; a room's windows show while the room is lit.
 */
public class BuildingWindowSheet extends DisplayObjectContainer {
	/** The room that the next windows belong to; callers step it for each new room. */
	public int currentRoomCount;
	private final int capacity;
	private final float[] rects;
	private final int[] colors;
	private final int[] rooms;
	private int windowCount;
	private SolidRect[] windows;

	/** A sheet for up to {@code capacity} windows. */
	public BuildingWindowSheet(int capacity) {
		this.capacity = capacity;
		// Four floats per window: window i's x, y, width and height sit at rects[4i] to rects[4i +
		// 3].
		rects = new float[capacity * 4];
		colors = new int[capacity];
		rooms = new int[capacity];
	}

	public void addWindow(int color, float x, float y, float width, float height) {
		// A window added after complete would never get a rectangle.
		if (windows != null) {
			throw new IllegalStateException("Window sheet \"" + name + "\" is complete");
		}
		if (windowCount == capacity) {
			throw new IllegalStateException("Window sheet \"" + name + "\" holds " + capacity + " windows only");
		}
		int i = windowCount++;
		rects[i * 4] = x;
		rects[i * 4 + 1] = y;
		rects[i * 4 + 2] = width;
		rects[i * 4 + 3] = height;
		colors[i] = color;
		// The room is taken now, so changing currentRoomCount later does not move this window.
		rooms[i] = currentRoomCount;
	}

	/** Makes the windows, all dark until their rooms are lit. */
	public void complete() {
		// Only the windows added are made. Unused capacity is ignored.
		windows = new SolidRect[windowCount];
		for (int i = 0; i < windowCount; i++) {
			SolidRect window = new SolidRect();
			window.setX(rects[i * 4]);
			window.setY(rects[i * 4 + 1]);
			window.setSize(rects[i * 4 + 2], rects[i * 4 + 3]);
			window.setColor(colors[i]);
			// Hidden until the first setLitRooms.
			window.setVisible(false);
			windows[i] = window;
			addChild(window);
		}
	}

	public boolean isComplete() {
		return windows != null;
	}

	/** The rooms are numbered from 0 to this count less one; some numbers may have no windows. */
	public int getRoomCount() {
		int count = 0;
		for (int i = 0; i < windowCount; i++) {
			// For example, windows in rooms 0, 0 and 2 give 3.
			count = Math.max(count, rooms[i] + 1);
		}
		return count;
	}

	/** Shows the windows of the rooms that are lit, {@code lit[room]}, and hides the others. */
	public void setLitRooms(boolean[] lit) {
		for (int i = 0; i < windows.length; i++) {
			// Needs complete to have run, and lit to hold at least getRoomCount entries.
			windows[i].setVisible(lit[rooms[i]]);
		}
	}
}
