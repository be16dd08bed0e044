/*
 * Lays out a horizontal bar in code with the play button first and the timeline after it. Callers
 * reach both children through the getters and show or hide the button with setPlayVisible.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** The radar's bottom bar: a play button (shown in landscape for a paid licence) beside the timeline. */
public class RadarTimeControlBar extends LinearLayout {
    private final RadarPlayButton playButton;
    private final TimeLineSeekBar timeLineSeekBar;

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        playButton = new RadarPlayButton(context, null);
        // The button is hidden by default, and GONE rather than invisible, so the timeline takes
        // the whole width.
        playButton.setVisibility(GONE);
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        timeLineSeekBar = new TimeLineSeekBar(context, null);
        // Zero width with weight 1 lets the timeline fill whatever width the button leaves.
        addView(timeLineSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public TimeLineSeekBar getTimeLineSeekBar() {
        return timeLineSeekBar;
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }

    public void setPlayVisible(boolean visible) {
        playButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
