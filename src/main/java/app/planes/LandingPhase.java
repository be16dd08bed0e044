/*
 * Drives a plane's landing as a tick-based state machine. In "flyIn" it slides in horizontally; in
 * "landing" it adds descent and tilt until it reaches groundY; in "taxi" it brakes until it passes
 * the far limit and the script finishes. The landing sound pans with screen position, fading in on
 * approach and out near the end.
 */
package app.planes;

import tween.Easing;

import app.sound.PoolSoundManager;
import app.sound.SoundManager;

import app.sound.AudioTrack;

import core.Logger;

import rs.lib.mp.event.Event;
import rs.lib.mp.gl.actor.Actor;

public class LandingPhase extends ActorPhase {


    private AudioTrack landingSound;
    private float slideDistance;
    private String state = "flyIn";
    public float leftLimit = 0;
    public float rightLimit = 100;
    public float groundY = 0;
    private float touchdownX = Float.NaN;
    private float screenWidth = 0;

    public LandingPhase(PlanePart planePart) {
        super(planePart);
        screenWidth = owner.getView().getWidth();
    }

    private void playScreech() {
        PoolSoundManager soundManager = owner.getPlanesPart().getPoolSoundManager();
        if (soundManager == null) {
            return;
        }
        soundManager.play("yolib/tire_screech_1", 0.2f, 0, 0);
    }

    @Override
    protected void onTick(Event e) {
        float vectorScale = owner.getVectorScale();
        Actor actor = getActor();

        // Elapsed real time is divided by Logger.timeScale; velocities are per second, hence the
        // /1000 below.
        long t = System.currentTimeMillis();
        float dt = (t - lastTime) / Logger.timeScale;
        lastTime = t;

        float dx = actor.vx * dt / 1000;
        actor.setWorldX(actor.getWorldX() + dx);

        float dz = 0;
        float sz = 1;

        if ("flyIn".equals(state)) {
            // Distance still to go before the entry limit. sz rises from 0 to 1 as this shrinks
            // from slideDistance to 0; e.g. slide 400 and trek 100 give 0.75. Passing the limit
            // switches to "landing".
            float trek = actor.vx > 0 ? leftLimit - getActor().getWorldX() : getActor().getWorldX() - rightLimit;
            if (trek < slideDistance) {
                sz = 1 - trek / slideDistance;
            }
            else {
                sz = 1;
            }

            if (trek < 0) {
                state = "landing";
            }
        }
        else if ("landing".equals(state)) {
            float dy = actor.vy * dt / 1000;
            actor.setWorldY(actor.getWorldY() + dy);

            float trek = groundY - actor.getWorldY();
            // Tilt in degrees is eased by height above ground, and flattened to 0 once the descent
            // speed drops below 20 * vectorScale.
            dz = (float) Easing.interpolate(trek, 0, 400 * vectorScale, 2, 10);
            if (actor.vy < 20 * vectorScale) {
                dz = 0;
            }

            // Touchdown means moving down (y grows downward) and reaching groundY: snap to the
            // ground, start taxiing and play the screech.
            if (actor.vy > 0 && actor.getWorldY() >= groundY) {
                actor.setWorldY(groundY);
                state = "taxi";
                playScreech();
            }

        }
        else if ("taxi".equals(state)) {
            float trek = actor.vx > 0 ? rightLimit - getActor().getWorldX() : getActor().getWorldX() - leftLimit;
            float touchdownTrek = 200 * vectorScale;
            if (trek < touchdownTrek) {
                sz = trek / touchdownTrek;
            }
            else {
                sz = 1;
            }

            if (trek < 0) {
                finish();
                return;
            }

            if (Float.isNaN(touchdownX)) {
                touchdownX = actor.getWorldX();
                dz = 2;
            } else {
                float dtouchdown = Math.abs(actor.getWorldX() - touchdownX);
                dz = (float) Easing.interpolate(dtouchdown, 0, touchdownTrek, 2, 0);
            }

            // Braking multiplies speed by 0.991 on each tick, not per unit of time, until it is
            // within 150 * vectorScale.
            if (Math.abs(actor.vx) > 150 * vectorScale) {
                actor.vx *= 0.991f;
            }

        }

        // dz is in degrees; its sign is flipped for rightward motion so the nose tilts the same
        // way in both directions.
        actor.setRotation((float) ((dx > 0 ? -dz : dz) * Math.PI / 180));
        if (landingSound != null) {
            landingSound.setPan(actor.getScreenX() / screenWidth * 2 - 1);
            landingSound.setVolume((float) (sz * 0.12));
        }
    }

    @Override
    protected void doFinish() {
        if (landingSound != null) {
            landingSound.dispose();
            landingSound = null;
        }
    }

    @Override
    protected void doPlay(boolean play) {
        super.doPlay(play);
        if (play) {
            lastTime = System.currentTimeMillis();
        }
        if (landingSound != null) {
            landingSound.setEnabled(play);
        }
    }

    @Override
    protected void doStart() {
        lastTime = System.currentTimeMillis();

        // Distance covered in 4 seconds at the current speed; e.g. vx = 100 gives 400, and the
        // actor is moved 400 back against its direction of travel.
        slideDistance = (float) (Math.abs(getActor().vx) * 4000 / 1000);
        getActor().setWorldX(getActor().getWorldX() + (getActor().vx > 0 ? -slideDistance : +slideDistance));

        SoundManager soundManager = owner.getSoundManager();
        if (soundManager != null) {
            landingSound = AudioTrack.create(soundManager, "yolib/landing_full");
            landingSound.setVolume(0);
            landingSound.setEnabled(isPlay());
            landingSound.onPlayChanged(true);
        }
    }
}
