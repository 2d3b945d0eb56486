/*
 * Each handler reads its arguments from the JSON content and swallows read failures, so a missing
 * field becomes null, then answers the page through sendMsg under a fixed name or returns without
 * a reply. Ad handlers query the Appodeal SDK directly, while the claim and invite handlers do
 * their API work in coroutines on GlobalScope. State shared through mActivity:
 * pendingRewardMultipliers is consumed by claims, player is required by claim and invite, and
 * rtdbBigHitsFeedObserver holds the single bigHitFeed listener that addBigHitFeedHandler replaces
 * and onUpdateBigHitFeedListener removes.
 */
package com.cymetor.scratchnwinlotto

import android.annotation.SuppressLint
import android.util.Log
import com.appodeal.ads.Appodeal
import com.cymetor.scratchnwinlotto.types.AdPlacementRewardResponse
import com.cymetor.scratchnwinlotto.types.BigHitFeed
import com.cymetor.scratchnwinlotto.types.RewardMultiplierResponse
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.database
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Web interface extension handlers for rewarded ad checks and playback, reward multiplier
// claims, invite acceptance, and the big hit feed listener.

/**
 * @param placement Ad placement name. An array of names may be passed as `placements` instead.
 * With neither, the check is made without a placement.
 * **/
@SuppressLint("WebViewApiAvailability")
fun FGWebAppInterface.onCanShowRewardedAd(content: JSONObject?) {
    // The placement is echoed in each answer so the page can match every result to the placement
    // it asked about.
    data class CanShowResponse(val success: Boolean, val placement: String)

    var placement: String? = null
    // The empty catch turns an absent or unreadable "placement" into null, which lets the array
    // form and then the no-placement form be tried.
    try { placement = content?.getString("placement") } catch (_: Exception) { }

    // A single placement takes precedence even if "placements" is also present, and the reply is
    // one object rather than a list.
    if (placement != null) {
        sendMsg("functions:canShowRewardedAd",
            ResponseData(
                CanShowResponse(
                    success = Appodeal.canShow(Appodeal.REWARDED_VIDEO, placement),
                    placement = placement
                )
            )
        )
    } else {
        // Get all placement values from array. We only handle strings as placements.
        var placements: JSONArray? = null
        try { placements = content?.getJSONArray("placements") } catch (_: Exception) { }
        if (placements != null) {
            val responses = ArrayList<CanShowResponse>()
            // An entry that fails to read is dropped instead of failing the batch, so the reply
            // list can be shorter than the request, and an empty array yields an empty list.
            for (i in 0 until placements.length()) {
                var _placement: String? = null
                try { _placement = placements.getString(i) } catch (_: Exception) { }

                val response = if (_placement != null) CanShowResponse(
                    success = Appodeal.canShow(Appodeal.REWARDED_VIDEO, _placement),
                    placement = _placement
                ) else null
                if (response != null) {
                    responses.add(response)
                }
            }

            sendMsg("functions:canShowRewardedAd", ResponseData(responses))
            // Returning here keeps the no-placement fallback below from sending a second reply.
            return
        }

        // If none is specified, check without a placement.
        sendMsg("functions:canShowRewardedAd", ResponseData(
            SuccessResponse(success = Appodeal.canShow(Appodeal.REWARDED_VIDEO))
        ))
    }
}

/**
 * Gets the reward for the specified ad placement.
 * Note that this does NOT apply the reward to the player, it simply retrieves the reward configuration.
 *
 * @param placement Ad placement name. (Required)
 * **/
@SuppressLint("WebViewApiAvailability")
fun FGWebAppInterface.onGetRewardForPlacement(content: JSONObject?) {
    var placement: String? = null
    try { placement = content?.getString("placement") } catch (_: Exception) { }

    // Without a placement nothing is queried; the failure is logged and the page gets an
    // ErrorResponse.
    if (placement == null) {
        mActivity.rollbar.log("functions:getRewardForPlacement - Placement must be specified.", Level.ERROR)
        sendMsg("functions:getRewardForPlacement", ErrorResponse("Placement must be specified."))
        return
    }

    // toInt drops any fractional part of the configured amount, so only whole units reach the
    // page.
    val reward = Appodeal.getReward(placement)
    sendMsg("functions:getRewardForPlacement",
        ResponseData(
            AdPlacementRewardResponse(
                placement = placement,
                currency = reward.currency,
                amount = reward.amount.toInt()
            )
        )
    )
}

@SuppressLint("WebViewApiAvailability")
fun FGWebAppInterface.onShowRewardedAd(content: JSONObject?) {
    var placement: String? = null
    try { placement = content?.getString("placement") } catch (_: Exception) { }

    // When no rewarded video is loaded nothing is shown and no message is sent back, so the page
    // gets no answer to this call.
    if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
        if (placement != null) Appodeal.show(mActivity, Appodeal.REWARDED_VIDEO, placement)
        else Appodeal.show(mActivity, Appodeal.REWARDED_VIDEO)
    }
}

@SuppressLint("WebViewApiAvailability")
fun FGWebAppInterface.onClaimRewardMultiplier(content: JSONObject?) {
    var key: String? = null
    try { key = content?.getString("key") } catch (_: Exception) { }

    if (key == null) {
        sendMsg("functions:claimRewardMultiplier", ErrorResponse("Reward key must be specified."))
        return
    }

    // An unknown or already claimed key returns the error reply directly through the elvis branch.
    val rewards = mActivity.pendingRewardMultipliers[key]
        ?: return sendMsg("functions:claimRewardMultiplier", ErrorResponse("Could not find pending reward multiplier with specified name."))

    val player = mActivity.player ?: run {
        mActivity.rollbar.log("functions:claimRewardMultiplier - Player instance is not set.", Level.ERROR)
        sendMsg("functions:claimRewardMultiplier", ErrorResponse("Player instance is not set."))
        return
    }

    // One Firestore update carries the "ut" timestamp plus an increment per currency; "coins" maps
    // to "c" and any other currency to "g", e.g. [("coins",50),("gems",3)] gives c += 50 and g +=
    // 3.
    val updateData = mutableMapOf<String, Any>("ut" to Timestamp.now())
    rewards.forEach { (currency, amount) ->
        val apiCurrencyKey = if (currency == "coins") "c" else "g"
        updateData[apiCurrencyKey] = FieldValue.increment(amount.toLong())

        // History entries are computed from the local balances, which this code does not change,
        // e.g. 100 coins plus 50 records 100 to 150.
        val oldBalance = if (currency == "coins") player.coins else player.gems
        val newBalance = oldBalance + amount
        player.appendHistory("RV-RW", apiCurrencyKey, oldBalance, newBalance, mActivity.kronosTimeMs)
    }

    // The key is removed before the update is launched, so a repeated claim with the same key gets
    // the not-found error, and the removal stays even if the update later throws.
    mActivity.pendingRewardMultipliers.remove(key)

    GlobalScope.launch(exceptionHandler("functions:claimRewardMultiplier")) {
        // The success reply is sent only after updatePlayer returns; if it throws, no reply is
        // sent and the exception goes to the handler from exceptionHandler. associateBy turns the
        // pairs into a currency-to-amount map, keeping the last amount for a repeated currency.
        API.updatePlayer(player, updateData)

        // Answer JS function caller
        mActivity.webView.webInterface.sendMsg("functions:claimRewardMultiplier",
            ResponseData(
                RewardMultiplierResponse(success = true, rewards = rewards.associateBy({it.first}, {it.second}))
            )
        )
    }
}

/**
 * Gives the page no reply in any case; failures are only logged to Rollbar or Logcat.
 */
fun FGWebAppInterface.onInvitesAccept(content: JSONObject?) {
    val player = mActivity.player ?: run {
        mActivity.rollbar.log("acceptInvite - Player instance is not set.", Level.ERROR)
        return
    }

    var id: String? = null
    try { id = content?.getString("id") } catch (_: Exception) { }

    if (id == null) {
        mActivity.rollbar.log("acceptInvite - The invite ID was not specified", Level.ERROR)
        return
    }

    val exceptionHandler = CoroutineExceptionHandler { _, error ->
        mActivity.rollbar.log(error, Level.ERROR)
    }
    GlobalScope.launch(exceptionHandler) {
        // A player can be recorded as an invite recipient only once; an existing record aborts the
        // coroutine, and the local handler logs it.
        val inviteRecipient = API.getInviteRecipient(recipientID = player.id)
        if (inviteRecipient != null) throw Exception("Player has already accepted invite.")

        val invite = API.getInvite(id)
        val recipientPlayerRef = Firebase.firestore.collection("players").document(player.id)
        // Comparing document references rejects a player accepting their own invite before any
        // record is written.
        if (invite.sender == recipientPlayerRef) throw Exception("Invite sender is the recipient.")

        val recipientRecorded = API.createInviteRecipient(invite = invite, player = recipientPlayerRef)
        if (recipientRecorded) Log.d("SnW", "Invite recipient has been recorded.")
        else Log.e("SnW", "Failed to record invite recipient.")
    }
}

fun FGWebAppInterface.onUpdateBigHitFeedListener(content: JSONObject?) {
    var add: Boolean? = null
    try { add = content?.getBoolean("observe") } catch (_: Exception) { }

    // A missing or unreadable "observe" leaves the listener state unchanged.
    if (add == null) return

    if (add) addBigHitFeedHandler()
    else {
        // With no stored observer, stopping is a no-op; clearing the field lets a later add start
        // fresh.
        mActivity.rtdbBigHitsFeedObserver?.let { observer ->
            val rtdb = Firebase.database.reference
            rtdb.child("bigHitFeed").removeEventListener(observer)
            mActivity.rtdbBigHitsFeedObserver = null
        }
    }
}

fun FGWebAppInterface.addBigHitFeedHandler() {
    // Removing the old listener first keeps at most one attached, so repeated calls do not deliver
    // each feed entry twice.
    if (mActivity.rtdbBigHitsFeedObserver != null) {
        Firebase.database.reference.child("bigHitFeed").removeEventListener(mActivity.rtdbBigHitsFeedObserver!!)
    }

    // Ordered by "ct" and limited to the last child, the query reports the newest entry on attach
    // and then each newer entry as it arrives.
    mActivity.rtdbBigHitsFeedObserver = Firebase.database.reference
        .child("bigHitFeed")
        .orderByChild("ct")
        .limitToLast(1)
        .addChildEventListener(object : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
            val functionName = "feed:bigHitFeedChildAdded"
            try {
                // A snapshot that cannot be mapped throws into the catch below; the key is copied
                // in from the snapshot because it is not part of the stored value.
                val data = snapshot.getValue(BigHitFeed::class.java)
                    ?: throw API.APIError.snapshotInvalidData
                data.key = snapshot.key

                sendMsg(functionName, ResponseData(data))
            } catch (e: Exception) {
                // Only the exception's hash code is logged, not its message.
                mActivity.rollbar.error("$functionName - Error while observing bigHitFeed auth error code: ${e.hashCode()}")
            }
        }

        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            // No use.
        }

        override fun onChildRemoved(snapshot: DataSnapshot) {
            // No use.
        }

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            // No use.
        }

        // A cancelled listener stays stored in rtdbBigHitsFeedObserver, so a later "observe" true
        // removes it and attaches a new one.
        override fun onCancelled(error: DatabaseError) {
            // No use.
        }
    })
}
