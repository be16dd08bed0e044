package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.Signal;

/**
 * Holds the map and takes from it the touches that {@link #touchFilter} claims on their way down;
 * when such a touch is released it is told on {@link #interceptedTouchSignal}.
 */
public class MapTouchInterceptView extends FrameLayout {
    public Function1<MotionEvent, Boolean> touchFilter;
    public final Signal<MotionEvent> interceptedTouchSignal = new Signal<>();

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only a down can be claimed; once claimed, the rest of that gesture comes to onTouchEvent
     * instead of the map.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no filter, no touch is taken.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && touchFilter != null && touchFilter.invoke(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release is told; moves are used up without a signal.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) interceptedTouchSignal.dispatch(event);
        // True keeps the rest of the claimed gesture coming here.
        return true;
    }
}
