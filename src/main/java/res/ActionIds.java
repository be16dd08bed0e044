package res;

import yo.app.R;

/** The resource ids of the accessibility actions, one for each action id that ActionMapper takes. */
public final class ActionIds {
    /**
     * Each field names the action id it serves; a new id in ActionMapper needs a field here and a
     * resource.
     */
    public static final int forAction0x1 = R.id.action_0x1;
    public static final int forAction0x2 = R.id.action_0x2;
    public static final int forAction0x10 = R.id.action_0x10;
    public static final int forAction0x100 = R.id.action_0x100;
    public static final int forAction0x1000 = R.id.action_0x1000;
    public static final int forAction0x10000 = R.id.action_0x10000;
    public static final int forAction0x100000 = R.id.action_0x100000;
    public static final int forAction0x1000000 = R.id.action_0x1000000;
    public static final int forAction0x10000000 = R.id.action_0x10000000;

    private ActionIds() {
    }
}
