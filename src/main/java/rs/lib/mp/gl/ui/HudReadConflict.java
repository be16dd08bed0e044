package rs.lib.mp.gl.ui;

/** Where the HUD's text would be hard to read over the landscape: above this y, on the stage. */
public class HudReadConflict {
    /**
     * Starts at -1 before any y is set.
     */
    private int conflictY = -1;

    public int getConflictY() {
        return conflictY;
    }

    public void setConflictY(int value) {
        conflictY = value;
    }
}
