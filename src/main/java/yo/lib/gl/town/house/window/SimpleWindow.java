package yo.lib.gl.town.house.window;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.gl.town.house.Room;

/** A window of a room: the lit pane of that name in the house's art, shown while the room is lit. */
public class SimpleWindow {
    public final Room room;
    public final String name;
    ClassicWindowBox box;
    DisplayObject dob;
    private boolean lit;

    public SimpleWindow(Room room, String name) {
        this.room = room;
        this.name = name;
    }

    public void attach(DisplayObjectContainer container, float vectorScale) {
        // This is null when the art has no child of this name. The window then only keeps its lit
        // state.
        dob = container.getChildByNameOrNull(name);
        if (box != null) box.attach(container, vectorScale);
        // This reapplies a lit state that was set while detached.
        setLit(lit);
    }

    public void detach() {
        if (box != null) box.detach();
        dob = null;
    }

    public void setLit(boolean lit) {
        this.lit = lit;
        if (dob != null) dob.setVisible(lit);
    }
}
