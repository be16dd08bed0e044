/*
 * Maps a single action id to a resource id from ActionIds. resolve forwards to a private switch
 * that accepts nine values and throws for anything else.
 */
package app.actions;

import res.ActionIds;

public final class ActionMapper {
    public static final int resolve(int actionId) {
        return mapActionId(actionId);
    }

    private static final int mapActionId(int actionId) {
        // Each accepted id has exactly one bit set (16 is 0x10, 256 is 0x100), so a combined value
        // such as 3 reaches default and throws IllegalArgumentException.
        switch (actionId) {
            case 1:
                return ActionIds.forAction0x1;
            case 2:
                return ActionIds.forAction0x2;
            case 16:
                return ActionIds.forAction0x10;
            case 256:
                return ActionIds.forAction0x100;
            case 4096:
                return ActionIds.forAction0x1000;
            case 65536:
                return ActionIds.forAction0x10000;
            case 1048576:
                return ActionIds.forAction0x100000;
            case 16777216:
                return ActionIds.forAction0x1000000;
            case 268435456:
                return ActionIds.forAction0x10000000;
            default:
                throw new IllegalArgumentException("Unknown action id");
        }
    }
}
