/*
 * Keeps the runway populated with cars. On attach it spawns one or two cars at random positions. A
 * delay timer then fires after 10 to 20 seconds, sends one more car in from a screen edge and
 * rearms itself with a new random delay. Each car is a child CarActorPart that is disposed through
 * disposeCar when its script finishes. Pausing stops the timer, and detaching also removes all
 * children.
 */
package app.planes;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;

import random.RandomUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.actor.Actor;

import timer.DelayTimer;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class CarsPart extends LandscapePart {
    private DelayTimer spawnTimer = new DelayTimer(1000, 1);

    /**
     * Fires when the spawn delay ends; the part must still be attached, otherwise this throws.
     */
    private EventListener<Event> tickListener = event -> {
        if(!this.isAttached) {
            throw new RuntimeException("CarsPart is not attached");
        }

        spawnCar();
        restartSpawnTimer();
    };

    public CarsPart(String dobName, String groundDobName) {
        super(dobName, groundDobName);
        wantContainer = true;
    }

    /**
     * Spawns a car just off an edge. It is centered at minus half its width to enter from the
     * left, or, with even odds, at view width plus half its width, flipped and moving left.
     * Returns null when the car asset is missing.
     */
    private CarActorPart spawnCar() {
        float vectorScale = getVectorScale();
        CarActorPart carPart = new CarActorPart();
        add(carPart);
        Actor carActor = carPart.getCarActor();
        if (carActor == null) {
            // missing assets, do not add the part
            remove(carPart);
            return null;
        }
        carActor.vx = vectorScale * randomSpeed();
        carActor.setWorldX(-carActor.getWidth() / 2);
        carActor.setWorldY(5 * vectorScale);

        if (Math.random() < 0.5) {
            carActor.setWorldX(getView().getWidth() + carActor.getWidth() / 2);
            carActor.vx = -carActor.vx;
            carActor.setFlipX(true);
        }

        carPart.startCarScript();
        return carPart;
    }

    private void spawnCars() {
        // 1 + floor(2 * random) gives either 1 or 2 cars.
        int howManyCars = (int) (1 + Math.floor(2 * Math.random()));
        for (int i = 0; i < howManyCars; i++) {
            spawnRandomCar();
        }
    }

    private CarActorPart spawnRandomCar() {
        float vectorScale = getVectorScale();
        CarActorPart carPart = new CarActorPart();
        add(carPart);
        Actor carActor = carPart.getCarActor();
        if (carActor == null) {
            // missing assets, do not add the part
            remove(carPart);
            return null;
        }
        carActor.vx = vectorScale * randomSpeed();
        // Random start from half off the left edge to about half off the right; e.g. view width
        // 1000 and car width 100 give -50 up to 1049.
        carActor.setWorldX((float) (-carActor.getWidth() / 2 + Math.floor(Math.random() * (getView().getWidth() + carActor.getWidth()))));
        carActor.setWorldY(5 * vectorScale);

        if (Math.random() < 0.5) {
            carActor.vx = -carActor.vx;
            carActor.setFlipX(true);
        }
        carPart.startCarScript();
        return carPart;
    }

    /**
     * Speed from 20 up to 70, scaled by vectorScale at the caller.
     */
    private float randomSpeed() {
        return (float) (20 + 50 * Math.random());
    }

    @Override
    protected void doAttach() {
        spawnCars();
        restartSpawnTimer();
        spawnTimer.tickEvent.add(tickListener);
    }

    @Override
    protected void doDetach() {
        spawnTimer.stop();
        spawnTimer.tickEvent.remove(tickListener);
        removeChildren();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all) update();
        else if (delta.light) updateLight();
    }

    void disposeCar(CarActorPart carActorPart) {
        carActorPart.dispose();
    }

    /**
     * Restart the timer that spawns a new car
     */
    private void restartSpawnTimer() {
        long delay = (long) RandomUtils.randomRange(10000, 20000);
        spawnTimer.setDelay(delay);
        spawnTimer.start();
        spawnTimer.reset();
    }

    @Override
    protected void doPlay(boolean play) {
        // Resuming rearms the timer with a new random delay instead of continuing the old
        // countdown.
        if (!play) {
            spawnTimer.stop();
        } else {
            restartSpawnTimer();
        }
    }

    private void update() {
        updateLight();
    }

    private void updateLight() {
    }
}
