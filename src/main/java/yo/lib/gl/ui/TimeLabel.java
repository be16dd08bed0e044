/*
 * Shows a moment's local time as text. It refreshes on each change of the moment and on each tick
 * of a one-second timer that runs only while the label is on stage. When asked, it puts the date
 * before the time. On the odd seconds of a live moment it can blank the colon, which makes it
 * blink.
 */
package yo.lib.gl.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.display.TextField;
import app.display.TextStyle;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.time.Moment;
import time.TimeFormat;
import timer.DelayTimer;

/**
 * The moment's local time, with its date when asked ("Mon, Dec 14  14:05"). While it animates the
 * colon and the moment is live, the colon blinks with the seconds.
 */
public class TimeLabel extends UiContainer {
    private final Moment moment;
    private final TextField txt;
    private final DelayTimer timer = new DelayTimer(1000);
    private boolean dateVisible;
    private boolean animateColon;
    private final EventListener<Object> onMomentChange = e -> update();

    public TimeLabel(Moment moment) {
        this.moment = moment;
        txt = new TextField(new TextStyle(16f));
        addChild(txt);
        timer.onTick.add(e -> update());
    }

    public void setFontStyle(TextStyle style) {
        txt.setStyle(style);
        invalidate();
    }

    public void setDateVisible(boolean value) {
        if (dateVisible == value) return;
        dateVisible = value;
        update();
    }

    public void setAnimateColon(boolean value) {
        if (animateColon == value) return;
        animateColon = value;
        update();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        moment.onChange.add(onMomentChange);
        timer.start();
        update();
    }

    @Override
    protected void doStageRemoved() {
        moment.onChange.remove(onMomentChange);
        // Stopping the timer when the label leaves the stage keeps its ticks from updating a label
        // that is not shown.
        timer.stop();
        super.doStageRemoved();
    }

    private void update() {
        long time = moment.getLocalTime();
        String text = TimeFormat.getInstance().formatTime(time);
        // The seconds come from the local time in milliseconds. At 14:05:07.500, time / 1000 ends
        // in 7, which is odd, so the colon becomes a space for that second.
        if (animateColon && moment.isLive() && (time / 1000) % 2 == 1) text = text.replace(':', ' ');
        if (dateVisible) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
            // The local time already carries the location's offset, so it is formatted as GMT to
            // keep its wall-clock date.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            text = format.format(new Date(time)) + "  " + text;
        }
        txt.setText(text);
        invalidate();
    }
}
