/*
 * Shows an animated smoke puff in the landscape that plays only while the part plays and the time
 * schedule reads "ok". doStart builds the schedule and the puff clip, doAttach adds the clip and
 * subscribes to schedule changes, and context changes route through update or updateLight.
 * updatePlayback decides visibility, and dayChanged decides whether a change fades gradually or
 * switches at once.
 */
package landscape.scenery;

import text.StringUtils;

import java.util.ArrayList;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;

import smoke.PuffClip;

import time.ScheduleEntry;
import time.TimeSchedule;

import rs.lib.mp.pixi.SpriteTree;

import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class SmokePart extends LandscapePart {

    /**
     * When true, updatePlayback treats the schedule as "ok" whatever its current value.
     */
    private static boolean forceOk = false;
    public static float parallaxDistance = 7000;

    private PuffClip puff;
    private TimeSchedule schedule;
    private rs.lib.mp.event.EventListener timeListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {

        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            // A schedule change while the ticker runs counts as time passing, so the puff fades in
            // or out rather than switching abruptly.
            dayChanged = context.ticker.isRunning();
            updatePlayback();
        }
    };

    private boolean dayChanged = false;

    public SmokePart() {
        super("smoke_mc");
        setParallaxDistance(parallaxDistance);
    }

    private void updatePlayback() {
        boolean visible = isPlay() && (StringUtils.areEqual(schedule.getValue(), "ok") || forceOk);
        // Returns early when the clip's play state already matches the wanted visibility.
        if (puff.getPlay() == visible) return;
        if (dayChanged) {
            if (visible) {
                puff.startGradually();
            } else {
                puff.stopGradually();
            } 
        } else {
            // Immediate switch: the play flag is recorded only on this path.
            if(visible) {
            puff.start();
            } else {
                puff.stop();
            }
            puff.setPlay(visible);
        }
    }

    private void update() {
        float windSpeed = context.getWindSpeed();
        // Missing wind data is treated as calm, speed 0.
        if (Float.isNaN(windSpeed)) {
            windSpeed = 0f;
        }
        if (puff.getWindSpeed() != windSpeed) {
            puff.setWindSpeed(windSpeed);
            // A running clip is restarted so it plays with the new wind speed.
            if (puff.getPlay()){
                puff.stop();
                puff.start();
            }
        }
        updatePlayback();
        updateLight();
    }

    private void updateLight() {
        float[] colorTransform = puff.requestColorTransform();
        // Lights the puff as seen at parallaxDistance.
        context.computeColorTransform(colorTransform, parallaxDistance);
        puff.applyColorTransform();
    }

    @Override
    protected void doAttach() {
        getContainer().addChild(puff);
        schedule.onChange.add(timeListener);
        update();
    }

    @Override
    protected void doDetach() {
        getContainer().removeChild(puff);
        schedule.onChange.remove(timeListener);
    }

    @Override
    protected void doDispose() {
        // schedule is created only in doStart, so a part disposed before starting skips cleanup.
        if (schedule == null) return;
        schedule.dispose();
        puff.dispose();
        puff = null;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.weather || delta.wind) {
            // Weather or wind changes are jumps in context rather than time passing, so any
            // resulting visibility change is applied immediately.
            dayChanged = false;
            update();
        } else if (delta.light) {
            updateLight();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        updatePlayback();
    }

    @Override
    protected void doStart() {
        schedule = new TimeSchedule();
        ArrayList<ScheduleEntry> list = new ArrayList<>();
        // Entries alternate "ok" and empty values, so smoke is on from 0.5 to 3, 6 to 7, 8 to 9,
        // 14 to 15.083333 and 19 to 20 on the schedule's time scale.
        list.add(new ScheduleEntry(0.5f, "ok"));
        list.add(new ScheduleEntry(3.0f, ""));
        list.add(new ScheduleEntry(6.0f, "ok"));
        list.add(new ScheduleEntry(7.0f, ""));
        list.add(new ScheduleEntry(8.0f, "ok"));
        list.add(new ScheduleEntry(9.0f, ""));
        list.add(new ScheduleEntry(14.0f, "ok"));
        list.add(new ScheduleEntry(15.083333f, ""));
        list.add(new ScheduleEntry(19.0f, "ok"));
        list.add(new ScheduleEntry(20.0f, ""));
        schedule.setEntries(list);
        schedule.setMoment(context.model.moment);
        SpriteTree tree = CoreStage.getThreadInstance().getCoreTexturesRepo().getLandscapeShareTask().getSpriteTree();
        
        float vectorScale = getVectorScale();
        // Placed at (1095, 35) and scaled 0.75, both times vector scale; vector scale 2 gives
        // (2190, 70) and scale 1.5. It starts fully transparent.
        PuffClip sprite = new PuffClip(tree.requireTextures("Puff2"));
        sprite.setX(getVectorScale() * 1095.0f);
        sprite.setY(getVectorScale() * 35.0f);
        float scale = vectorScale * 0.75f;
        sprite.setScaleX(scale);
        sprite.setScaleY(scale);
        sprite.setAlpha(0.0f);
        puff = sprite;
    }
}
