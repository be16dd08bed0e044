package yo.lib.gl.town.house;

import rs.lib.mp.pixi.TouchPoint;

/**
 * The door of a room, through which the town's people go in and out: the sounds it makes, where a
 * man stands to go through (content pixels, within {@link #enterRadius}) and how it swings.
 */
public class Door {
    public final Room room;
    public String openSoundName;
    public String closeSoundName;
    /**
     * The distance in content pixels around the enter point within which a man counts as at the
     * door.
     */
    public int enterRadius = 2;
    public final Controller controller = new Controller();
    private TouchPoint enterScreenPoint;

    public Door(Room room) {
        this.room = room;
    }

    public void setEnterScreenPoint(TouchPoint point) {
        enterScreenPoint = point;
    }

    /** How the door swings open: up to its largest angle (degrees) about its hinge's axis (0 x, 1 y, 2 z). */
    public static class Controller {
        private float maxAngle = 90f;
        /**
         * Axis 1 is y, so by default the door swings about an upright hinge.
         */
        private int pivotAxis = 1;

        public void setMaxAngle(float angle) {
            maxAngle = angle;
        }

        public void setPivotAxis(int axis) {
            pivotAxis = axis;
        }
    }
}
