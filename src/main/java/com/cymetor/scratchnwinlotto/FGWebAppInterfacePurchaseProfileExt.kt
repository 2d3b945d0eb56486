/*
 * Adds handlers to the web app bridge for in-app purchases, consent refresh, haptic feedback and
 * player profile loading. Each handler replies to the web layer through sendMsg on a
 * "functions:..." channel, and sends an ErrorResponse when it fails. A purchase first stores the
 * product signature on the store helper, then starts an asynchronous product query and passes that
 * helper in to receive the result. Profile loading attaches a Firestore snapshot listener for the
 * signed-in user in place of any earlier one. The suspend helpers below fetch auth, inbox and
 * progress in parallel, reply with the player, and then write device metadata.
 */
package com.cymetor.scratchnwinlotto

import android.os.Build
import android.view.HapticFeedbackConstants
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.appodeal.ads.Appodeal
import com.appodeal.consent.ConsentInfoUpdateCallback
import com.appodeal.consent.ConsentManager
import com.appodeal.consent.ConsentManagerError
import com.appodeal.consent.ConsentUpdateRequestParameters
import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.analytics.analytics
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.messaging
import com.rollbar.api.payload.data.Level
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await
import org.json.JSONException
import org.json.JSONObject

/**
 * The request is checked in order: the productValue object, its "android" string as the product
 * ID, and the top-level productSignature. The first missing piece sends its own error and stops
 * the purchase. getJSONObject and getString throw when a key is absent or has the wrong type, and
 * the try blocks turn that into null.
 */
fun FGWebAppInterface.onIAPPurchase(content: JSONObject?) {
    val productValue: JSONObject? = try {
        content?.getJSONObject("productValue")
    } catch (_err: Exception) {
        null
    }
    if (productValue == null) {
        sendMsg(
            "functions:iapPurchase",
            ErrorResponse("Missing product value to initiate purchase.")
        )
        return
    }
    val productId = try {
        productValue.getString("android")
    } catch (_err: Exception) {
        null
    }
    if (productId == null) {
        sendMsg(
            "functions:iapPurchase",
            ErrorResponse("Missing product ID to initiate purchase.")
        )
        return
    }

    val productSignature = try {
        content?.getString("productSignature")
    } catch (_err: Exception) {
        null
    }
    if (productSignature == null) {
        sendMsg(
            "functions:iapPurchase",
            ErrorResponse("Missing product signature to initiate purchase.")
        )
        return
    }

    // This is set before the asynchronous query starts, so it is already in place when the store
    // helper's callback runs.
    mActivity.storeHelper.productSignature = productSignature
    val queryParams = QueryProductDetailsParams.newBuilder()
    val product = try {
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
    } catch (_err: Exception) {
        sendMsg(
            "functions:iapPurchase",
            ErrorResponse("Could not query product details.")
        )
        return
    }

    queryParams.setProductList(mutableListOf(product))

    // The store helper receives the product details and continues the purchase flow
    val billingClient = mActivity.storeHelper.billingClient
    billingClient.queryProductDetailsAsync(
        queryParams.build(),
        mActivity.storeHelper
    )
}

fun FGWebAppInterface.onRequestAppTracking() {
    // On success the reply is SuccessResponse(true) wrapped in ResponseData. On failure the reply
    // carries the consent error's message.
    ConsentManager.requestConsentInfoUpdate(
        ConsentUpdateRequestParameters(
            mActivity,
            mActivity.getString(R.string.appodeal_app_key),
            false,
            "Appodeal",
            Appodeal.getVersion()
        ),
        object : ConsentInfoUpdateCallback {
            override fun onUpdated() {
                sendMsg(
                    "functions:requestAppTracking",
                    ResponseData(SuccessResponse(true))
                )
            }

            override fun onFailed(error: ConsentManagerError) {
                sendMsg("functions:requestAppTracking", ErrorResponse(error.message))
            }
        }
    )
}

fun FGWebAppInterface.onHapticFeedback() {
    mActivity.webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}

/**
 * This throws before any listener is attached when no user is signed in, so the caller must handle
 * it. The loading progress has already been set to 0.5 by then.
 */
@Throws(Exception::class)
fun FGWebAppInterface.onGetPlayerProfile(content: JSONObject?) {
    mActivity.setLoadingProgress(0.5)
    // This is passed to the snapshot handler as a coroutine exception handler. A failure is logged
    // to Rollbar at CRITICAL level and also sent to the web layer as an ErrorResponse on the
    // getPlayerProfile channel.
    val eh = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(c: CoroutineContext, e: Throwable) {
            val err = "Could not retrieve or parse player $e"
            val hnd = "functions:getPlayerProfile"
            mActivity.rollbar.log("$hnd - $err", Level.CRITICAL)
            sendMsg(hnd, ErrorResponse(err))
        }
    }

    val uid = Firebase.auth.uid ?: throw Exception("Could not retrieve player")

    // Replace any previous listener so only the current player's document is observed
    mActivity.player = null
    mActivity.playerSnapshotListener?.remove()
    mActivity.playerSnapshotListener = Firebase.firestore
        .collection("players")
        .document(uid)
        .addSnapshotListener { snapshot, e ->
            onGetPlayerProfileHandleSnapshot(this, eh, "functions:getPlayerProfile", uid, content, snapshot, e)
        }
}

// Records device and session metadata on the player document
private suspend fun onGetPlayerProfileUpdateMetadata(content: JSONObject?, player: Player) {
    val metadata = mutableMapOf<String, Any>(
        "tum" to 0,
        "ls" to Timestamp.now(),
        "ut" to Timestamp.now()
    )
    // The FCM token and the installation ID are awaited one after the other. If either lookup
    // fails, the function exits before updatePlayer runs.
    metadata["fcm"] = Firebase.messaging.token.await()
    // This avoids repeating the manufacturer. For example, manufacturer "Maker" with model "Maker
    // X1" gives "Maker X1", while model "X1" gives "Maker-X1".
    metadata["dmm"] = if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
        Build.MODEL
    } else {
        "${Build.MANUFACTURER}-${Build.MODEL}"
    }
    metadata["dov"] = Build.VERSION.SDK_INT
    metadata["wv"] = BuildConfig.VERSION_NAME
    // The commit hash is optional. A missing key throws JSONException, which is ignored, so "cch"
    // is simply left out of the map.
    if (content != null) {
        try {
            val commitHash = content.getString("clientCommitHash")
            if (commitHash != null) {
                metadata["cch"] = commitHash
            }
        } catch (_err: JSONException) {
        }
    }
    metadata["iid"] = FirebaseInstallations.getInstance().id.await()
    API.updatePlayer(player, metadata)
}

// Loads the player's auth, inbox and progress in parallel, then reports the profile
suspend fun onGetPlayerProfileAfterFirstProfileFetch(
    fgwai: FGWebAppInterface,
    handler: String,
    content: JSONObject?,
    player: Player
) {
    // coroutineScope waits for all three async fetches. If one fails, the others are cancelled and
    // the exception goes to the caller.
    coroutineScope {
        player.startHistorySync()
        Firebase.analytics.setUserProperty(
            "tx_compression",
            if (fgwai.mActivity.supportsCompressedTextures == true) "true" else "false"
        )
        val auth = async { API.getPlayerAuth(player) }
        val inbox = async { API.getPlayerInbox(player) }
        val progress = async { API.getPlayerProgress(player) }
        // The profile is sent only after auth, inbox and progress have all been assigned.
        player.auth = auth.await()
        player.inbox = inbox.await()
        player.progress = progress.await().toMutableList()
        fgwai.mActivity.isFtuSession = player.isFirstTimeUser
        // The reply goes out before the metadata update, so the web layer gets the profile without
        // waiting for the token and installation lookups.
        fgwai.sendMsg(handler, ResponseData(player))
        fgwai.mActivity.setLoadingProgress(0.75)
        onGetPlayerProfileUpdateMetadata(content, player)
    }
}

/**
 * Each try asks the web layer for a candidate name. The try returns that name only if
 * API.validatePlayerUsername does not throw. The value 10 is passed to API.attempt as its limit.
 */
suspend fun onGetPlayerProfileGenerateUsername(fgwai: FGWebAppInterface): String {
    return API.attempt(10) {
        val username = fgwai.sendMsgGetResult("player:generateUsername")
        API.validatePlayerUsername(username)
        username
    }
}
