/*
 * Represents one car on the runway landscape. Attaching builds a car actor carrying a beacon
 * light, and a ticker listener then advances the actor, its movement script and the light each
 * frame. When the script ends on its own, the parent CarsPart disposes the car. startCarScript
 * needs the actor, so it must run after a successful attach; if the car asset is missing, the
 * actor stays null and the part shows nothing. Detaching unhooks the ticker, cancels the script
 * and disposes the light.
 */
package app.planes;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.actor.ActorScript;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.script.Script;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class CarActorPart extends LandscapePart {
    private Actor carActor;
    private Script carScript;
    private BeaconLight beaconLight;

    /**
     * Feeds the same ticker delta in milliseconds to all three, so the car, its scripted motion
     * and the beacon stay in step.
     */
    private EventListener<Event> tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            long length = context.ticker.deltaMs;
            carActor.tick(length);
            carScript.tick(length);
            beaconLight.tick(length);
        }
    };

    /**
     * Only a script that ran to its end removes the car; a cancelled one returns early. The cast
     * assumes the parent is a CarsPart.
     */
    private Script.Callback finishListener = new Script.Callback() {

        @Override
        public void onEvent(Script script) {
            if (carScript.isCancelled) return;

            ((CarsPart)parent).disposeCar(CarActorPart.this);
        }

    };

    /**
     * Applies the distance tint at 200 to the car. It then builds the beacon tint by setting a
     * fixed color and multiplying it with the landscape's "light" transform at distance 100, so
     * the lamp follows the scene's lighting.
     */
    private void updateLight() {
        float distance = 200;
        setDistanceColorTransform(carActor.content, distance);

        float[] ctv = beaconLight.ctv;
        rs.lib.mp.color.ColorUtils.setColor(ctv, 0xffb834);
        float[] dark = GlStage.Companion.getCurrentStage().getTempColorTransform2();
        context.computeColorTransform(dark, 100, "light");

        rs.lib.mp.color.ColorUtils.concat(ctv, dark, ctv);

        beaconLight.ctvUpdated();
    }

    public Actor getCarActor() {
        return carActor;
    }

    /**
     * Loads content for the part: the car actor with its beacon light.
     */
    @Override
    protected void doAttachDob() {
        DisplayObject dob = buildDobForKeyOrNull("RunawayCar");
        // Without the car asset nothing is built and carActor stays null, which CarsPart checks
        // before using the part.
        if (dob == null) {
            return;
        }

        carActor = new Actor(dob);
        this.dob = carActor;
        createdDob = carActor;
        parent.getContainer().addChild(carActor);

        TextureBitmap lampDob = (TextureBitmap) buildDobForKeyOrNull("BeaconLight_Lamp");
        TextureBitmap rayDob = (TextureBitmap) buildDobForKeyOrNull("BeaconLight_Ray");
        rayDob.setFiltering(2);
        BeaconLight light = new BeaconLight(lampDob, rayDob);
        carActor.addChild(light);
        light.name = "beaconLight_mc";
        light.setVectorScale(getVectorScale());
        light.setRayLength(106.66667f);
        light.setAngleDelta(20);
        beaconLight = light;

        light.setY(-14 * getVectorScale());

        float matrixScale = 0.93333334f;
        light.setScaleX(matrixScale);
        light.setScaleY(matrixScale);

        updateLight();
        context.ticker.onTick.add(tickListener);

    }

    @Override
    protected void doDetach() {
        context.ticker.onTick.remove(tickListener);
        if (carScript != null) {
            carScript.cancel();
            carScript = null;
        }
        if (beaconLight != null) {
            beaconLight.dispose();
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.light) updateLight();
    }

    @Override
    protected void doPlay(boolean play) {
        if (carScript != null) {
            carScript.setPlay(play);
        }
    }

    public void startCarScript() {
        if (carScript != null) {
            carScript.cancel();
        }
        ActorScript script = new ActorScript(carActor);
        script.minX = 0;
        script.maxX = getView().getWidth();
        carScript = script;

        carScript.setPlay(isPlay());

        carScript.onFinishCallback = finishListener;
        carScript.start();
    }
}
