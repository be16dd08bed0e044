/*
 * Builds the valley's ambient sound, wind, birds, crickets and sheep, on one shared sound context
 * with its own scheduler. A town clock is built apart on the landscape's sound manager. start
 * subscribes to landscape context changes and applies the current state. On a full change, a
 * landscape change or an astro moment change, reflectModel refreshes the shared context and then
 * each controller in turn. setPlay forwards to both the context and the clock. dispose
 * unsubscribes and disposes the clock, wind system and context.
 */
package yo.lib.sound;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.mp.gl.landscape.core.LandscapeContext;

import wind.SeasonController;

import yo.lib.mp.gl.sound.SoundScheduler;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.gl.sound.BirdMultiSoundController;
import yo.lib.mp.gl.sound.CricketSoundController;
import yo.lib.mp.gl.sound.SeasonSoundSystem;
import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.sound.town.TownClockSoundController;

public class ValleySoundController {
    private SeasonSoundSystem myWindController;
    private CricketSoundController myCricketController;
    private BirdMultiSoundController myBirdMultiController;
    private TownClockSoundController myClockController;
    private LandscapeContext landscapeContext;
    /**
     * Non-astro moment changes are ignored, since the sound controllers respond to sun and weather
     * state.
     */
    private EventListener<Event> onLandscapeContextChange = (Event e) -> {
        LandscapeContextDelta context = (LandscapeContextDelta) ((DataEvent) e).data;
        if (context.all || context.landscapeChanged) {
            reflectModel();
            return;
        }
        MomentModelDelta delta = context.moment;
        if (delta != null && delta.astro) {
            reflectModel();
        }
    };
    private SoundContext mySoundContext;
    private SheepFlockSoundController mySheepFlockController;

    public ValleySoundController(LandscapeContext value, SeasonController seasonController) {
        landscapeContext = value;
        mySoundContext = new SoundContext(landscapeContext.soundManager, landscapeContext);
        // A fresh scheduler per valley keeps these controllers' pending events apart from other
        // sound contexts.
        mySoundContext.scheduler = new SoundScheduler();
        myWindController = new SeasonSoundSystem(mySoundContext, seasonController);
        // The season sound system is created but switched off here.
        myWindController.enabled = false;
        myBirdMultiController = new BirdMultiSoundController(mySoundContext);
        myCricketController = new CricketSoundController(mySoundContext);
        myClockController = new TownClockSoundController(landscapeContext.soundManager, landscapeContext);
        // The clock gets the sound manager and host directly rather than the shared sound context, so
        // setPlay has to reach it separately.
        myClockController.volumeFactor = 0.1f;
        mySheepFlockController = new SheepFlockSoundController(mySoundContext);
        // Sheep sounds are panned halfway to one side.
        mySheepFlockController.pan = 0.5f;
    }

    private void reflectModel() {
        // The context is refreshed first so every controller after it reads current sun and
        // weather values.
        mySoundContext.update();
        myWindController.update();
        myBirdMultiController.update();
        myCricketController.update();
        mySheepFlockController.update();
    }

    /**
     * Call only after start has run; the listener removed here is the one start added. The fields
     * are nulled, so the object cannot be reused.
     */
    public void dispose() {
        landscapeContext.onChange.remove(onLandscapeContextChange);
        myClockController.dispose();
        myClockController = null;
        myWindController.dispose();
        myWindController = null;
        mySoundContext.dispose();
        mySoundContext = null;
    }

    public void setPlay(boolean value) {
        mySoundContext.setPlay(value);
        myClockController.setPlay(value);
    }

    /**
     * reflectModel runs once right away so sounds match the current state before any change event
     * arrives.
     */
    public void start() {
        landscapeContext.onChange.add(onLandscapeContextChange);
        reflectModel();
    }
}
