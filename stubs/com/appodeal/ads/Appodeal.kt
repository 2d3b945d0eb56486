// Stands in for Appodeal (ad service): a rewarded video that loads once initialized and cached, plays to its end when shown, and loads again.
package com.appodeal.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.appodeal.ads.inapp.InAppPurchase
import com.appodeal.ads.inapp.InAppPurchaseValidateCallback
import com.appodeal.ads.revenue.AdRevenueCallbacks
import com.appodeal.ads.revenue.RevenueInfo
import com.appodeal.ads.service.ServiceError
import com.appodeal.ads.utils.Log
import com.appodeal.consent.ConsentManager
import java.util.concurrent.CopyOnWriteArrayList

object Appodeal {
    const val REWARDED_VIDEO = 128

    private val main get() = Handler(Looper.getMainLooper())
    @Volatile private var initializedTypes = 0
    @Volatile private var loaded = false
    @Volatile private var verbose = false
    @Volatile private var testMode = false
    @Volatile private var user: String? = null
    @Volatile private var rewardedVideoCallbacks: RewardedVideoCallbacks? = null
    @Volatile private var adRevenueCallbacks: AdRevenueCallbacks? = null

    /** What the app gave: test mode, user id, purchases tracked (price, currency) and sent for validation. */
    val isTesting get() = testMode
    val userId get() = user
    val trackedPurchases: MutableList<Pair<Double, String>> = CopyOnWriteArrayList()
    val validatedPurchases: MutableList<InAppPurchase> = CopyOnWriteArrayList()

    fun getVersion() = "3.0.0-stand-in"

    fun setLogLevel(logLevel: Log.LogLevel) {
        verbose = logLevel == Log.LogLevel.verbose
    }

    fun setTesting(testing: Boolean) {
        testMode = testing
    }

    fun setUserId(userId: String) {
        user = userId
    }

    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks) {
        rewardedVideoCallbacks = callbacks
    }

    fun setAdRevenueCallbacks(callbacks: AdRevenueCallbacks) {
        adRevenueCallbacks = callbacks
    }

    /** Settles consent as ConsentManager does, then readies [adTypes]; the callback runs on the main looper. */
    fun initialize(context: Context, appKey: String, adTypes: Int, callback: (errors: List<ServiceError>?) -> Unit) {
        val error = ConsentManager.update(appKey)
        if (error == null) initializedTypes = initializedTypes or adTypes
        log("initialize $adTypes: ${error?.message ?: "ok"}")
        main.post { callback(error?.let { listOf(ServiceError(it.message)) }) }
    }

    fun cache(context: Context, adTypes: Int) {
        if (adTypes and REWARDED_VIDEO != 0) load()
    }

    private fun load() {
        loaded = initializedTypes and REWARDED_VIDEO != 0
        log("rewarded video loaded: $loaded")
        main.post {
            if (loaded) rewardedVideoCallbacks?.onRewardedVideoLoaded(false)
            else rewardedVideoCallbacks?.onRewardedVideoFailedToLoad()
        }
    }

    fun isLoaded(adTypes: Int) = adTypes and REWARDED_VIDEO != 0 && loaded

    fun canShow(adTypes: Int, placement: String = "default") = isLoaded(adTypes)

    fun getReward(placement: String) = Reward(1.0, placement)

    /** Plays the loaded video to its end: shown, revenue, finished with the placement's reward, closed; then loads the next. */
    fun show(activity: Activity, adTypes: Int, placement: String = "default"): Boolean {
        if (!isLoaded(adTypes)) {
            main.post { rewardedVideoCallbacks?.onRewardedVideoShowFailed() }
            return false
        }
        loaded = false
        val reward = getReward(placement)
        log("show rewarded video at $placement")
        main.post {
            rewardedVideoCallbacks?.onRewardedVideoShown()
            adRevenueCallbacks?.onAdRevenueReceive(RevenueInfo("Appodeal", "stand-in", "RewardedVideo", placement, 0.0, "USD"))
            rewardedVideoCallbacks?.onRewardedVideoFinished(reward.amount, reward.currency)
            rewardedVideoCallbacks?.onRewardedVideoClosed(true)
            load()
        }
        return true
    }

    fun trackInAppPurchase(context: Context, price: Double, currency: String) {
        trackedPurchases += price to currency
    }

    /** Valid when the purchase's signature verifies with its public key; the answer comes on the main looper. */
    fun validateInAppPurchase(context: Context, purchase: InAppPurchase, callback: InAppPurchaseValidateCallback) {
        validatedPurchases += purchase
        val valid = purchase.signatureVerifies()
        main.post {
            if (valid) callback.onInAppPurchaseValidateSuccess(purchase, null)
            else callback.onInAppPurchaseValidateFail(purchase, listOf(ServiceError("Purchase signature does not verify")))
        }
    }

    private fun log(message: String) {
        if (verbose) android.util.Log.v("Appodeal", message)
    }
}

/** A placement's reward. */
class Reward(val amount: Double, val currency: String)
