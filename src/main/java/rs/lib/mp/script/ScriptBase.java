package rs.lib.mp.script;

import rs.lib.mp.event.Event;

/**
 * A script that works on each tick of its owner in {@link #onTick}, keeping the time of the tick
 * before in {@link #lastTime}.
 */
public class ScriptBase extends Script {
    /** Milliseconds (wall clock) of the tick before, set by the subclass as it reads the time. */
    protected long lastTime;

    @Override
    protected void doTick(long deltaMs) {
        // Each tick gets a new event whose target is this script, so onTick can tell which script
        // ticked.
        Event e = new Event("tick");
        e.target = this;
        onTick(e);
    }

    protected void onTick(Event e) {
    }
}
