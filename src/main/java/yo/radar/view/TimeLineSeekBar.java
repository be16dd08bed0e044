package yo.radar.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import app.timeline.TimelineValue;
import locale.FeatureFlags;
import rs.lib.mp.event.Signal;

/**
 * The radar's timeline: the weather cells over a seek bar of the frames, their labels under it,
 * and a status line (loading, or an error whose tap retries: the frames through
 * {@link #retrySignal}, the weather through {@link #weatherRetrySignal}). A drag from outside the
 * bar (see {@link #startDrag}) moves it as the user's own touch would.
 */
public class TimeLineSeekBar extends LinearLayout {
    public enum State {LOADED, ERROR, LOADING_WEATHER, ERROR_LOADING_WEATHER}

    /** The progress listener of the seek bar; a drag's changes come as the user's. */
    public interface ProgressChangeListener {
        void onStartTrackingTouch(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    public final Signal<Object> retrySignal = new Signal<>();
    public final Signal<Object> weatherRetrySignal = new Signal<>();
    /** The location's time zone (hours from GMT) that the labels are in. */
    public float timeZone;
    private final WeatherCellsBar weatherCellsBar;
    private final SeekBar seekBar;
    private final LinearLayout labels;
    private final TextView status;
    private State state = State.LOADED;
    private ProgressChangeListener listener;
    private boolean dragging;

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        weatherCellsBar = new WeatherCellsBar(context, null);
        // The cell strip is 16 dp, turned into pixels; at a density of 2 it is 32 px.
        addView(weatherCellsBar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (16 * getResources().getDisplayMetrics().density)));
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        labels = new LinearLayout(context);
        addView(labels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        status = new TextView(context);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(GONE);
        // Only ERROR retries the frames; in any other state with the line shown, the tap goes to
        // weatherRetrySignal.
        status.setOnClickListener(v -> (state == State.ERROR ? retrySignal : weatherRetrySignal).dispatch(null));
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // While a drag runs, changes made by dragTo count as the user's.
                if (listener != null) listener.onProgressChanged(bar, progress, fromUser || dragging);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null) listener.onStartTrackingTouch(bar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) listener.onStopTrackingTouch(bar);
            }
        });
    }

    /** "07:30" as "7:30". */
    public static String formatTime(String time) {
        // Only one leading zero goes: "07:30" becomes "7:30" and "00:30" becomes "0:30"; a lone
        // "0" stays.
        return time.startsWith("0") && time.length() > 1 ? time.substring(1) : time;
    }

    public WeatherCellsBar getWeatherCellsBar() {
        return weatherCellsBar;
    }

    public SeekBar getSeekBarWithLabel() {
        return seekBar;
    }

    public State getState() {
        return state;
    }

    /**
     * LOADED has no text and hides the status line.
     */
    public void setState(State state) {
        this.state = state;
        String text = state == State.ERROR ? "Network error. Tap to retry"
                : state == State.LOADING_WEATHER ? "Loading weather..."
                : state == State.ERROR_LOADING_WEATHER ? "Weather not loaded. Tap to retry" : null;
        // Only real messages are translated.
        status.setText(text == null ? "" : FeatureFlags.translate(text));
        status.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    /** One label for each mark, spread along the bar. */
    public void setValues(List<TimelineValue> values) {
        // Labels are rebuilt on each call; each has equal weight, so they spread evenly across the
        // width.
        labels.removeAllViews();
        for (TimelineValue value : values) {
            TextView label = new TextView(getContext());
            label.setText(value.title);
            label.setGravity(Gravity.CENTER);
            labels.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * One listener only; a new one replaces the old.
     */
    public void setProgressChangeListener(ProgressChangeListener listener) {
        this.listener = listener;
    }

    /** Whether the touch is on the seek bar itself or on the status line's retry, which then take it. */
    public boolean handlesTouch(MotionEvent event) {
        // The status line counts only while shown.
        return isOn(seekBar, event) || (status.getVisibility() == VISIBLE && isOn(status, event));
    }

    private static boolean isOn(android.view.View view, MotionEvent event) {
        Rect rect = new Rect();
        // Screen coordinates on both sides; a view with no visible part never matches.
        return view.getGlobalVisibleRect(rect) && rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * Must be paired with stopDrag, or every later change keeps counting as the user's.
     */
    public void startDrag() {
        dragging = true;
        if (listener != null) listener.onStartTrackingTouch(seekBar);
    }

    /** Moves the bar to the frame under the touch's x. */
    public void dragTo(MotionEvent event) {
        int[] location = new int[2];
        seekBar.getLocationOnScreen(location);
        // The track's width, without padding.
        float width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float x = event.getRawX() - location[0] - seekBar.getPaddingLeft();
        // Clamped to the track. With width 200, x 50 and max 10: 0.25 * 10 = 2.5, which rounds to
        // 3. A touch left of the track gives 0 and one right of it gives max; a bar with no width
        // gives 0.
        int progress = width <= 0 ? 0 : Math.round(Math.max(0f, Math.min(1f, x / width)) * seekBar.getMax());
        seekBar.setProgress(progress);
    }

    public void stopDrag() {
        // The flag is cleared before the stop callback.
        dragging = false;
        if (listener != null) listener.onStopTrackingTouch(seekBar);
    }
}
