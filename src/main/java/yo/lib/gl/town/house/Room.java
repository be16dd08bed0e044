package yo.lib.gl.town.house;

import java.util.ArrayList;
import java.util.List;

import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * A room of a house: its windows and doors, and the hours of its people, from {@link #wakeTime} to
 * {@link #sleepTime} (a sleep time before the wake time runs past midnight).
 */
public class Room {
    /** Nobody lives there: never lit. */
    public static final int EMPTY = 0;
    /** Under the roof. */
    public static final int ATTIC = 1;
    /** Lived or worked in. */
    public static final int LIVING = 2;
    public final House house;
    public final int type;
    public String name;
    public float wakeTime = 7f;
    public float sleepTime = 23f;
    public final List<SimpleWindow> windows = new ArrayList<>();
    public final List<Door> doors = new ArrayList<>();
    private boolean lit;

    public Room(House house, int type) {
        this.house = house;
        this.type = type;
        // A room joins its house on construction, so every room made takes part in the house's
        // lighting.
        house.rooms.add(this);
    }

    public void addChild(SimpleWindow window) {
        windows.add(window);
        // A window added later takes the room's current light at once.
        window.setLit(lit);
    }

    public void addChild(Door door) {
        doors.add(door);
    }

    /** Whether the room's people are up at the hour. */
    public boolean isIn(float hour) {
        if (type == EMPTY) return false;
        // Same-day span, end excluded. With wake 7 and sleep 23 the people are up at 22.9 but not
        // at 23. Equal times give an empty span.
        if (wakeTime <= sleepTime) return hour >= wakeTime && hour < sleepTime;
        // The span runs past midnight. With wake 22 and sleep 2 the people are up at 23 and at 1,
        // but not at 12.
        return hour >= wakeTime || hour < sleepTime;
    }

    void setLit(boolean lit) {
        this.lit = lit;
        for (SimpleWindow window : windows) window.setLit(lit);
    }
}
