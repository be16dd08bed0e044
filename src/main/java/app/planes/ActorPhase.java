/*
 * Base script for one phase of a plane, holding its owning plane part and exposing that part's
 * actor.
 */
package app.planes;

import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.script.ScriptBase;

public class ActorPhase extends ScriptBase {
    protected PlanePart owner;

    public ActorPhase(PlanePart owner) {
        this.owner = owner;
    }

    public Actor getActor() {
        return owner.getActor();
    }

    public PlanePart getOwner() {
        return owner;
    }
}
