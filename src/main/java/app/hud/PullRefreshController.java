/*
 * Handles pull-to-refresh with an icon that follows a downward swipe. Move events measure how far
 * the finger has gone below the swipe's start point and convert it to dp for fade and rotation.
 * The raw pixels are kept as an offset from the icon's rest position. On release the offset drops
 * to zero, and a pull of more than 60 dp triggers a weather reload. Moves while swiping, or while
 * the icon is invisible, are applied directly. Otherwise a Y tween animates the icon, and a
 * per-tick listener recomputes progress from the icon's live Y so the fade and rotation follow it
 * back. getView must create the icon before any swipe or setScroll reaches updatePosition.
 */
package app.hud;

import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

import app.anim.Animation;
import app.anim.AnimationListenerAdapter;
import tween.Tween;
import platform.Analytics;
import core.AppContext;
import platform.AnalyticsCategories;
import core.Logger;
import kotlin.Unit;
import tween.Easing;
import animation.Tweens;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.TouchPoint;

import yo.lib.mp.gl.landscape.core.SwipeController;

public class PullRefreshController {
    private LandscapeView host;
    private ThemedIcon icon;
    /**
     * Detaches the per-tick listener once the return tween finishes, so progress stops being
     * recomputed.
     */
    private Animation.AnimationListener tweenListener = new AnimationListenerAdapter() {
        @Override
        public void onAnimationEnd(Animation event) {
            host.getAppWindow().getThread().getOnTick().remove(frameListener);
        }
    };
    private EventListener frameListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (!Float.isNaN(icon.getY())) {
                // Converts the icon's live distance below its rest Y into dp. For example, Y 180
                // px, scrollY 60 and density 2 give 60 dp.
                float distance = Math.max(0.0F, icon.getY() - scrollY) / host.getAppWindow().getContext().getResources().getDisplayMetrics().density;
                applyPullProgress(distance);
            }
        }
    };
    private EventListener swipeStartListener = (EventListener<Event>) (event) -> {
        onSwipeStart(event);
    };
    private EventListener swipeEndListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Logger.log("onVerticalSwipeEnd()");
            swipeOffset = 0.0F;
            updatePosition();
            // pullDistance is this swipe's last move event's; with no move it is NaN, and the
            // comparison fails.
            if (pullDistance > 60.0F) {
                scheduleWeatherUpdate();
            }
            pullDistance = Float.NaN;

        }
    };
    private EventListener scrollListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            RsMotionEvent e = (RsMotionEvent)event;
            TouchPoint point = getSwipeController().getSwipeStartPoint();
            // Counts only downward movement; dragging above the start point gives 0.
            float distance = Math.max(0.0F, e.getY() - point.y);
            DisplayMetrics dm = host.getAppWindow().getContext().getResources().getDisplayMetrics();
            // Stored in dp for the threshold check on release; 120 px at density 2 gives 60 dp.
            pullDistance = distance / dm.density;
            applyPullProgress(pullDistance);
            // Kept in pixels, because it is added straight to the pixel scroll position.
            swipeOffset = distance;
            updatePosition();
        }
    };
    private Tween tween;
    private float lastY;
    private float lastX;
    private float scrollX;
    private float scrollY;
    private float swipeOffset;
    private float pullDistance;

    public PullRefreshController(LandscapeView host) {
        // NaN means "unknown". Since NaN != x is always true, the first setScroll and
        // updatePosition calls always go through.
        this.lastY = Float.NaN;
        this.lastX = Float.NaN;
        this.scrollX = Float.NaN;
        this.scrollY = Float.NaN;
        this.swipeOffset = Float.NaN;
        this.pullDistance = Float.NaN;
        this.host = host;
        SwipeController swipeController = this.getSwipeController();
        swipeController.onSwipeStart.add(this.swipeStartListener);
        swipeController.onSwipeMove.add(this.scrollListener);
        swipeController.onSwipeEnd.add(this.swipeEndListener);
    }

    private void scheduleWeatherUpdate() {
        // The reload is posted to the main thread, not run inside the swipe-end handler.
        AppContext.getInstance().getMainThread().post(() -> {
            return this.requestWeatherUpdate();
        });
    }

    private SwipeController getSwipeController() {
        return this.host.getAppWindow().getStageHost().getLandscapeView().getLandscape().getSwipeController();
    }

    private Unit requestWeatherUpdate() {
        // Skips both the analytics event and the reload while an update is already running.
        if (this.host.getAppWindow().isWeatherUpdating()) {
            return null;
        } else {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("name", "pull_update_weather");
            Analytics.logEvent(AnalyticsCategories.CATEGORY_ACTION, parameters);
            this.host.getAppWindow().reloadWeather();
            return null;
        }
    }

    private static void onSwipeStart(Event event) {
        Logger.log("onVerticalSwipeStart()");
    }

    private void updatePosition() {
        float x = this.scrollX;
        // Rest position plus the drag offset. y stays NaN until a swipe event sets swipeOffset.
        float y = this.scrollY + this.swipeOffset;
        if (this.lastX != x || this.lastY != y) {
            this.lastX = x;
            this.lastY = y;
            // While the finger is down or the icon is hidden, follow directly; otherwise animate
            if (this.getSwipeController().isSwiping() || this.icon.getAlpha() == 0.0F) {
                this.icon.setX(this.lastX);
                this.icon.setY(this.lastY);
            } else {
                // The tween and its end listener are created once, then retargeted on later moves.
                if (this.tween == null) {
                    Tween tween = Tweens.createYTween(this.icon);
                    tween.setDuration(400L);
                    this.tween = tween;
                    tween.addListener(this.tweenListener);
                }

                this.tween.setTarget(y);
                // A running tween is cancelled before restarting it toward the new target.
                if (this.tween.isRunning()) {
                    this.tween.cancel();
                }

                this.tween.start();
                this.host.getAppWindow().getThread().getOnTick().add(this.frameListener);
            }
        }
    }

    public void dispose() {
        SwipeController swipeController = this.getSwipeController();
        swipeController.onSwipeStart.remove(this.swipeStartListener);
        swipeController.onSwipeMove.remove(this.scrollListener);
        swipeController.onSwipeEnd.remove(this.swipeEndListener);
        // The tick listener can only be registered after a tween exists, so it is only cleaned up
        // in that case.
        if (this.tween != null) {
            this.tween.removeAllListeners();
            this.tween.cancel();
            this.tween = null;
            Signal events = this.host.getAppWindow().getThread().getOnTick();
            if (events.has(this.frameListener)) {
                events.remove(this.frameListener);
            }
        }

    }

    // distance is in dp; the icon fades in between 5 and 60 dp and turns half a circle per 60 dp
    protected void applyPullProgress(float distance) {
        float opacity = Easing.interpolate(distance, 5.0F, 60.0F, 0.0F, 1.0F);
        this.icon.setAlpha(opacity);
        float dimmedf = Easing.interpolate(distance, 5.0F, 60.0F, 0.0F, 0.7F);
        // Once past 60 dp the foreground jumps from at most 0.7 to full strength, which matches
        // the reload threshold in swipeEndListener.
        float dimmedEnabled = distance > 60.0F ? 1.0F : dimmedf;
        UiManager uiManager = this.icon.getStage().getUiManager();
        float alphaValue = uiManager.getFloat("alpha");
        this.icon.foregroundImage.setAlpha(dimmedEnabled * alphaValue);
        // Half a turn per 60 dp: 60 dp gives π radians and 120 dp gives a full turn.
        double rotation = distance * Math.PI / 60.0;
        this.icon.setRotation((float)rotation);
    }

    public UiControl getView() {
        // Created lazily; the other methods use icon without a null check, so this must run first.
        if (this.icon == null) {
            this.icon = new ThemedIcon();
            this.icon.init();
        }

        return this.icon;
    }

    /**
     * Repositions only when the scroll actually changes.
     */
    public void setScroll(float x, float y) {
        if (this.scrollX != x || this.scrollY != y) {
            this.scrollX = x;
            this.scrollY = y;
            this.updatePosition();
        }
    }
}
