/*
 * Drives a plane's takeoff as a tick-based script. The actor starts off screen and rolls along the
 * runway gaining speed. It lifts off at startX relative to screen center, then climbs with a
 * steadily growing rotation until it is takeoffDistance past the far edge, where it finishes. A
 * looping jet sound pans with the plane and fades with its distance from center.
 */
package app.planes;

import app.sound.PoolSound;
import app.sound.SoundManager;

import core.Logger;

import random.RandomUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.gl.actor.Actor;

public class TakeoffPhase extends ActorPhase {


    /**
     * Distance traveled during takeoff.
     */
    private float takeoffDistance;

    private String state = "running";

    private PoolSound jetSound;

    public float leftLimit = 0;

    public float rightLimit = 100;

    public float startLimit = 100;

    private float startX = Float.NaN;

    private float rotation = 0;

    private float screenWidth = 0;

    public TakeoffPhase(PlanePart owner) {
        super(owner);
        screenWidth = owner.getView().getWidth();
    }

    @Override
    protected void onTick(Event e) {
        float vectorScale = owner.getVectorScale();

        Actor actor = getActor();

        long t = System.currentTimeMillis();
        float dt = (t - lastTime) / Logger.timeScale;
        lastTime = t;

        // Signed distance past the screen center along the direction of travel, so one threshold
        // works for both directions.
        float trek = actor.getWorldX() - screenWidth / 2;
        if (actor.vx < 0) {
            trek = -trek;
        }

        float env = Math.abs(trek);
        float dx = 0;
        float y = 0;

        float jetSoundEnv = 0.8f;

        if ("running".equals(state)) {
            y = 0;
            dx = actor.vx * dt / 1000;

            // startX is negative, so liftoff comes before center; e.g. screen 1000 and startX -500
            // make a rightward plane lift off once x passes 0.
            if (trek > startX) {
                state = "flying";
            }
        }
        else if ("flying".equals(state)) {
            if (trek > takeoffDistance + screenWidth / 2) {
                finish();
                return;
            }

            // Each tick the heading turns 0.2 degrees upward and the step is split along it, so in
            // either direction y decreases and the plane climbs.
            float dr = (float) (0.2 * Math.PI / 180);
            rotation = rotation + (actor.vx > 0 ? -dr : +dr);
            actor.setRotation(rotation);

            float A = actor.vx * dt / 1000;
            dx = (float) (A * Math.cos(rotation));
            y = (float) (A * Math.sin(rotation));

            actor.vy += -300 * dt / 1000 * vectorScale;
        }
        else {
            throw new IllegalStateException("Unexpected state=" + state);
        }


        float x = actor.getWorldX() + dx;
        actor.setWorldX(x);

        actor.setWorldY(actor.getWorldY() + y);

        boolean onRunway = x > leftLimit && x < rightLimit;
        if (onRunway) {
            // accelerate while on the runway
            float dvx = 45.9375f * dt / 1000 * vectorScale;
            actor.vx = actor.vx + (actor.vx < 0 ? -dvx : dvx);
        }


        if (jetSound != null) {
            float pan = actor.getWorldX() / screenWidth * 2 - 1;

            // half display width and then fade out during takeoff distance
            if (env > screenWidth / 2) {
                // E.g. screen 1000 and takeoffDistance 300: volume is 0.8 up to 500 from center,
                // 0.4 at 650 and 0 at 800, which is where the plane starts.
                jetSoundEnv *= (1 - (env - screenWidth / 2) / takeoffDistance);
            }

            jetSound.setPan(pan);
            jetSound.setVolume(jetSoundEnv);
        }

    }

    @Override
    protected void doFinish() {
        if (jetSound != null) {
            jetSound.dispose();
            jetSound = null;
        }
    }

    @Override
    protected void doPlay(boolean play) {
        super.doPlay(play);
        if (play) {
            lastTime = System.currentTimeMillis();
        }

        if (jetSound != null) {
            jetSound.setEnabled(play);
        }
    }

    @Override
    protected void doStart() {
        lastTime = System.currentTimeMillis();

        // Random start in -700..-300 unless setStartX already chose one.
        if (Float.isNaN(startX)) {
            startX = RandomUtils.randomRange(-700, -300);
        }

        // Distance covered in 3 seconds at the current speed; the actor starts that far outside
        // the edge it enters from.
        takeoffDistance = (float) (Math.abs(getActor().vx) * 3000 / 1000);
        getActor().setWorldX(getActor().vx > 0 ? -takeoffDistance : screenWidth + takeoffDistance);

        SoundManager soundManager = owner.getSoundManager();
        if (soundManager == null) {
            return;
        }

        PoolSound jetSound = new PoolSound(soundManager, "yolib/jet1_loop.ogg");
        this.jetSound = jetSound;
        jetSound.loop = -1;
        jetSound.setEnabled(isPlay());
        jetSound.setPlay(true);
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }
}
