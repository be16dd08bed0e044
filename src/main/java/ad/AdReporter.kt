package ad

import core.Logger
import yo.lib.mp.model.landscape.LandscapeInfo

/** Tells the log how an ad ended. */
object AdReporter {
    fun reportRewardedVideo(info: LandscapeInfo, result: RewardedVideoWithFallbackController.Result) {
        // One info line for each finished video, with its landscape id, code and unlock.
        Logger.info("AdReporter", "rewarded video for ${info.id}: code=${result.getCode()}, unlocked=${result.isUnlocked()}")
    }
}
