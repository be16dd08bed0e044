package yo.lib.gl.town.house;

import random.RandomUtils;
import yo.lib.gl.town.house.window.SimpleWindow;

/** Makes the usual rooms of a house, each with its window of the given name and its people's usual hours. */
public class RoomFactory {
    private final House house;

    RoomFactory(House house) {
        this.house = house;
    }

    /** A home: up from 6 to 8 until 21:30 to midnight. */
    public Room livingClassic() {
        Room room = new Room(house, Room.LIVING);
        // Each room draws its own hours, so the lights of a town go on and off at different times.
        room.wakeTime = RandomUtils.randomRange(6f, 8f);
        // Sleep is at most 24 and wake at most 8, so the span never wraps past midnight.
        room.sleepTime = RandomUtils.randomRange(21.5f, 24f);
        return room;
    }

    public Room livingClassic(String name) {
        return named(livingClassic(), name);
    }

    /** A room under the roof, whose people go to bed early: up from 7 to 9 until 21 to 23. */
    public Room atticClassic(String name) {
        Room room = new Room(house, Room.ATTIC);
        room.wakeTime = RandomUtils.randomRange(7f, 9f);
        room.sleepTime = RandomUtils.randomRange(21f, 23f);
        return named(room, name);
    }

    /** A room that nobody lives in: its window stays dark. */
    public Room livingEmpty(String name) {
        return named(new Room(house, Room.EMPTY), name);
    }

    public SimpleWindow addSimpleWindow(Room room, String name) {
        SimpleWindow window = new SimpleWindow(room, name);
        room.addChild(window);
        return window;
    }

    private Room named(Room room, String name) {
        room.name = name;
        // The window takes the room's name, which is how it finds its pane among the art's
        // children.
        addSimpleWindow(room, name);
        return room;
    }
}
