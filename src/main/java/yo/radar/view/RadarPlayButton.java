/*
 * An image button that starts in the play state and toggles between play and pause icons. The
 * click listener flips actionState and then dispatches on the signal for the state before the
 * click. Calling setActionState directly changes the icon and content description without any
 * signal.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import rs.lib.mp.event.Signal;

/**
 * The radar's play/pause button: a click on play tells {@link #playSignal} and shows pause, a
 * click on pause tells {@link #pauseSignal}. Disabled while the frames load.
 */
public class RadarPlayButton extends ImageButton {
    public enum ActionState {ACTION_PLAY, ACTION_PAUSE}

    public final Signal<Object> playSignal = new Signal<>();
    public final Signal<Object> pauseSignal = new Signal<>();
    private ActionState actionState;

    public RadarPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setActionState(ActionState.ACTION_PLAY);
        setOnClickListener(v -> {
            boolean play = actionState == ActionState.ACTION_PLAY;
            // The state changes before the signal goes out, so a listener that reads
            // getActionState already sees the new state.
            setActionState(play ? ActionState.ACTION_PAUSE : ActionState.ACTION_PLAY);
            (play ? playSignal : pauseSignal).dispatch(null);
        });
    }

    public ActionState getActionState() {
        return actionState;
    }

    public void setActionState(ActionState state) {
        actionState = state;
        setImageResource(state == ActionState.ACTION_PLAY ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        setContentDescription(state == ActionState.ACTION_PLAY ? "play" : "pause");
    }

    /**
     * Disabled and half transparent while loading; setReadyState restores both.
     */
    public void setLoadingState() {
        setEnabled(false);
        setAlpha(0.5f);
    }

    public void setReadyState() {
        setEnabled(true);
        setAlpha(1f);
    }
}
