package app.anim;

/** An {@link Animation.AnimationListener} that does nothing; subclasses override what they need. */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
    /**
     * Every body is empty, so any event a subclass leaves alone does nothing.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationCancel(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
