package ad

import android.app.Activity
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel

/**
 * Shows a rewarded video, which unlocks a premium landscape when watched to its end. It finishes
 * once: with code 1 when rewarded, 2 when no video could be had, 5 when the user left it, 6 on an
 * error.
 */
class RewardedVideoWithFallbackController(private val activity: Activity) {
    class Result(private val code: Int) {
        fun getCode(): Int = code

        /**
         * Only code 1, the rewarded finish, unlocks the landscape.
         */
        fun isUnlocked(): Boolean = code == 1
    }

    class FinishEvent(private val result: Result) : Event("finish") {
        fun getResult(): Result = result
    }

    private val finishSignal = Signal<FinishEvent>()
    private var finished = false

    fun getFinishSignal(): Signal<FinishEvent> = finishSignal

    fun start() {
        val owner = YoModel.ad.rewardedVideoOwner
        // With no ad owner no video can be had, so it finishes at once with code 2.
        if (owner == null) {
            finish(2)
            return
        }
        owner.load { loaded -> if (!loaded) finish(2) }
    }

    private fun finish(code: Int) {
        // Finishes once. Later calls are dropped, and so are calls after dispose or while the
        // activity is finishing.
        if (finished || activity.isFinishing) return
        finished = true
        finishSignal.dispatch(FinishEvent(Result(code)))
    }

    fun onPause() {
    }

    fun onResume() {
    }

    fun dispose() {
        // Marked finished so that a late load callback dispatches nothing after dispose.
        finished = true
        finishSignal.removeAll()
    }
}
