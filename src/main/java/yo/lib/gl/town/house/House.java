package yo.lib.gl.town.house;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * A house of the town: its rooms, made through its {@link #roomFactory}, whose windows are the
 * named children of the house part's art and light up while the room's people are up after dark.
 */
public class House {
    public final RoomFactory roomFactory = new RoomFactory(this);
    /**
     * Filled only by Room's constructor. Each room adds itself here, so it is never added twice by
     * hand.
     */
    final List<Room> rooms = new ArrayList<>();

    void attach(DisplayObjectContainer container, float vectorScale) {
        for (Room room : rooms) {
            for (SimpleWindow w : room.windows) w.attach(container, vectorScale);
        }
    }

    void detach() {
        for (Room room : rooms) {
            for (SimpleWindow w : room.windows) w.detach();
        }
    }

    /** Lights the rooms whose people are up at the hour (0 to 24), when it is dark. */
    void update(float hour, boolean dark) {
        // Every room is set on each call, so lit rooms go dark again by day or once their people
        // sleep.
        for (Room room : rooms) room.setLit(dark && room.isIn(hour));
    }
}
