package yo.lib.mp.model.location.moment

import rs.lib.mp.time.Moment
import timer.DelayTimer

/**
 * Moves a moment model's moment: to live time ([goLive]), or at once to another moment
 * ([setInstantMoment]). While playing, a live moment is applied again each minute, so the model
 * follows the clock.
 */
class MomentController(private val model: MomentModel) {
    private var liveTransitionPending = false
    // Made on first play, on the thread that plays the model.
    private val minuteTimer by lazy { DelayTimer(60000L).apply { onTick.add { onMinute() } } }

    /** Whether a return to live time was asked for and is not applied yet. */
    fun isLiveTransitionPending(): Boolean = liveTransitionPending

    /** Returns the moment to live time. */
    fun goLive() {
        val moment = model.moment
        if (moment.isLive) return
        // Raised while apply() runs, so listeners reacting to the change can tell that it is the
        // return to live.
        liveTransitionPending = true
        moment.setToNow()
        moment.apply()
        liveTransitionPending = false
    }

    /** Shows [moment] at once. */
    fun setInstantMoment(moment: Moment) {
        liveTransitionPending = false
        // Any pending live transition is dropped, as the moment now points elsewhere.
        model.moment.copyFrom(moment)
    }

    fun setPlay(value: Boolean) {
        // Even setPlay(false) as the first call creates the timer.
        if (value) minuteTimer.start() else minuteTimer.stop()
    }

    private fun onMinute() {
        val moment = model.moment
        // A moment fixed to another time does not move with the clock, so the tick is ignored.
        if (!moment.isLive) return
        // A live moment's time is now: telling the listeners makes them read it again.
        moment.onChange.dispatch(null)
    }
}
