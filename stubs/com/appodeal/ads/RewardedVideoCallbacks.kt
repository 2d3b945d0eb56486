// Stands in for Appodeal's rewarded video callbacks.
package com.appodeal.ads

/**
 * The Appodeal object here never calls onRewardedVideoExpired or onRewardedVideoClicked, though
 * the real SDK does.
 */
interface RewardedVideoCallbacks {
    fun onRewardedVideoLoaded(isPrecache: Boolean)
    fun onRewardedVideoFailedToLoad()
    fun onRewardedVideoShown()
    fun onRewardedVideoShowFailed()
    fun onRewardedVideoFinished(amount: Double, currency: String)
    fun onRewardedVideoClosed(finished: Boolean)
    fun onRewardedVideoExpired()
    fun onRewardedVideoClicked()
}
