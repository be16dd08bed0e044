package app.anim;

import java.util.ArrayList;

/**
 * Base of the animations that run on the GL thread. It keeps the listeners and tells them of the
 * animation's start, end and cancel, as Android's Animator tells its AnimatorListener.
 */
public abstract class Animation {
    /** Told of an animation's start, end, cancel and repeat. */
    public interface AnimationListener {
        void onAnimationStart(Animation animation);

        void onAnimationEnd(Animation animation);

        void onAnimationCancel(Animation animation);

        void onAnimationRepeat(Animation animation);
    }

    /**
     * Kept in the order added; a listener added twice is told twice.
     */
    private final ArrayList<AnimationListener> listeners = new ArrayList<>();

    public void addListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    protected void dispatchStart() {
        // Walks a copy, so a listener may add or remove listeners while it is told.
        for (AnimationListener listener : new ArrayList<>(listeners)) {
            listener.onAnimationStart(this);
        }
    }

    protected void dispatchEnd() {
        for (AnimationListener listener : new ArrayList<>(listeners)) {
            listener.onAnimationEnd(this);
        }
    }

    protected void dispatchCancel() {
        for (AnimationListener listener : new ArrayList<>(listeners)) {
            listener.onAnimationCancel(this);
        }
    }
}
