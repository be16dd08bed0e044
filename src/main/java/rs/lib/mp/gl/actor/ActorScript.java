package rs.lib.mp.gl.actor;

import rs.lib.mp.script.Script;

/**
 * Moves an actor at its velocity, and finishes once the actor has left the span from minX to maxX
 * the way it goes.
 */
public class ActorScript extends Script {
    public float minX;
    public float maxX;
    private final Actor actor;

    public ActorScript(Actor actor) {
        this.actor = actor;
    }

    @Override
    protected void doTick(long deltaMs) {
        // Velocity is in units per second, so milliseconds are scaled down. At vx 120 and a 16 ms
        // tick, the actor moves 1.92.
        actor.setWorldX(actor.getWorldX() + actor.vx * deltaMs / 1000f);
        actor.setWorldY(actor.getWorldY() + actor.vy * deltaMs / 1000f);
        float half = actor.getWidth() / 2;
        // The script finishes only once the whole actor is past the edge it moves toward. An actor
        // at zero vx never finishes.
        if (actor.vx > 0 && actor.getWorldX() - half > maxX || actor.vx < 0 && actor.getWorldX() + half < minX) {
            finish();
        }
    }
}
