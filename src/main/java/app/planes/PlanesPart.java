package app.planes;

import app.sound.PoolSoundManager;

import random.RandomUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.SpriteBundleLoadTask;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.task.TaskEvent;

import timer.DelayTimer;

import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * The planes of the airport: their sprite tree (landscape/share/planes), loaded on attach, and the
 * runway that they are launched on, one every 20 to 40 seconds while playing, taking off and
 * landing by turns. Its object is the line of the runway (y 0); planes are placed on it.
 */
public class PlanesPart extends LandscapePart {
    /** The planes of the sprite tree. */
    private static final String[] SYMBOLS = {"Boing1", "elParaguas"};

    private final Runway runway = new Runway();
    /**
     * Before each start, the delay is replaced by a random 20 to 40 seconds.
     */
    private final DelayTimer launchTimer = new DelayTimer(1000, 1);
    private SpriteBundleLoadTask task;
    private SpriteTree spriteTree;
    private PoolSoundManager poolSoundManager;
    private boolean nextLanding;

    private final EventListener<Event> launchListener = e -> {
        // Each symbol is equally likely.
        launchPlane(runway, SYMBOLS[(int) (Math.random() * SYMBOLS.length)]);
        // Every launch schedules the next, so planes come one at a time, 20 to 40 seconds apart.
        restartLaunchTimer();
    };

    public PlanesPart(String dobName, String groundDobName) {
        super(dobName, groundDobName);
        wantContainer = true;
        add(runway);
    }

    /** Null until the tree has loaded. */
    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    /** The pool of the short sounds of the planes, null when the landscape plays no sound. */
    public PoolSoundManager getPoolSoundManager() {
        return poolSoundManager;
    }

    public Runway getRunway() {
        return runway;
    }

    /**
     * A new plane of the symbol on the runway: it lands when the plane before took off, else it
     * takes off, from a random side. It is taken away when it has gone.
     */
    public PlanePart launchPlane(Runway runway, String symbolId) {
        PlanePart plane = new PlanePart(symbolId);
        runway.add(plane);
        // Limits are refreshed now, since the view width may have changed since attach.
        runway.updateLimits();
        Actor actor = plane.getActor();
        float vectorScale = getVectorScale();
        // Either direction is equally likely. The actor is flipped when it flies left.
        boolean rightward = Math.random() < 0.5;
        float sign = rightward ? 1 : -1;
        actor.setFlipX(!rightward);

        ActorPhase phase;
        if (nextLanding) {
            LandingPhase landing = new LandingPhase(plane);
            landing.leftLimit = runway.leftLimit;
            landing.rightLimit = runway.rightLimit;
            landing.groundY = runway.groundY;
            // Touches down two fifths of the way along the runway, descending from 150 units.
            float altitude = 150 * vectorScale;
            float descent = (runway.rightLimit - runway.leftLimit) * 0.4f;
            actor.vx = sign * 250 * vectorScale;
            // vy is set so the descent ends at touchdown. With view width 1000 at scale 1, the
            // descent is 400, vx 250, and vy = 150 * 250 / 400 = 93.75.
            actor.vy = altitude * Math.abs(actor.vx) / descent;
            // Starts at the runway end behind it, 150 units above the ground line.
            actor.setWorldX(rightward ? runway.leftLimit : runway.rightLimit);
            actor.setWorldY(runway.groundY - altitude);
            phase = landing;
        } else {
            TakeoffPhase takeoff = new TakeoffPhase(plane);
            takeoff.leftLimit = runway.leftLimit;
            takeoff.rightLimit = runway.rightLimit;
            actor.vx = sign * 60 * vectorScale;
            actor.vy = 0;
            actor.setWorldY(runway.groundY);
            phase = takeoff;
        }
        // Alternates, so the next plane does the other manoeuvre.
        nextLanding = !nextLanding;
        phase.onFinishCallback = script -> {
            // Removed only while it still has a parent, since reset or detach may already have
            // cleared the runway.
            if (plane.parent != null) plane.parent.remove(plane);
        };
        plane.setScript(phase);
        return plane;
    }

    /** Takes all the planes away and starts the wait for the next one over. */
    public void reset() {
        runway.removeChildren();
        // Restarts only when attached, loaded and playing; otherwise attach, load or play starts
        // the timer.
        if (isAttached && spriteTree != null && isPlay()) restartLaunchTimer();
    }

    @Override
    protected void doAttach() {
        // The pool is made once and kept across detaches; there is none without a sound manager.
        if (poolSoundManager == null && context.soundManager != null) {
            poolSoundManager = new PoolSoundManager(context.soundManager);
        }
        // The timer listener is added on every attach, because detach removes it.
        launchTimer.tickEvent.add(launchListener);
        // The tree loads once; a reattach reuses it.
        if (spriteTree != null) return;
        task = new SpriteBundleLoadTask(getLandscape().getRenderer(), "landscape/share/planes", 4);
        task.onFinishSignal.add((EventListener<TaskEvent>) e -> {
            // Ignored after a detach or a failure. The tree then stays null, so the next attach
            // loads again.
            if (!isAttached || !task.isSuccess()) return;
            spriteTree = task.getSpriteTree();
            if (isPlay()) restartLaunchTimer();
        });
        task.start();
    }

    @Override
    protected void doDetach() {
        // Stopped and unsubscribed, so no launch runs while detached.
        launchTimer.stop();
        launchTimer.tickEvent.remove(launchListener);
        runway.removeChildren();
    }

    @Override
    protected void doDispose() {
        if (task != null) task.dispose();
        task = null;
        spriteTree = null;
    }

    @Override
    protected void doPlay(boolean play) {
        if (!play) {
            launchTimer.stop();
        } else if (spriteTree != null) {
            restartLaunchTimer();
        }
    }

    private void restartLaunchTimer() {
        // Delay in ms, from 20000 to 40000.
        launchTimer.setDelay((long) RandomUtils.randomRange(20000, 40000));
        launchTimer.start();
        launchTimer.reset();
    }

    /**
     * The runway that planes run on: from the left to the right edge of the view, on the line of
     * the collection's object.
     */
    public static class Runway extends LandscapePart {
        public float leftLimit;
        public float rightLimit;
        public float groundY;

        @Override
        protected void doAttach() {
            updateLimits();
        }

        void updateLimits() {
            leftLimit = 0;
            // From x 0 to the view's width, on the line y 0.
            rightLimit = getView().getWidth();
            groundY = 0;
        }
    }
}
