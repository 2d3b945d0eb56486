/*
 * Bridges a game page running in a WebView with native Android code. The page calls handle with a
 * topic and JSON text, and handle dispatches to a matching handler method. Results go back to the
 * page as a JavaScript call to window.app.bridge.handle, run on the UI thread, either
 * fire-and-forget or awaited by a coroutine. Response objects are turned into JSON with Gson, and
 * dates are written as epoch milliseconds. Sharing uses Facebook dialogs or the system chooser,
 * and only the chooser path reports an outcome, under "functions:invite".
 */
package com.cymetor.scratchnwinlotto

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.cymetor.scratchnwinlotto.types.InviteSendResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.rollbar.api.payload.data.Level
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import org.json.JSONObject

/** Instantiate the interface and set the context  */
class FGWebAppInterface(val mContext: Context, val mActivity: MainActivity) {

    enum class AppodealPlacements(val value: String) {EARN_REWARD_MULTIPLIER("EarnRewardMultiplier")}
    var didClientInit = false
    var webViewNeedsReload = false
    var deepLinkValuePreInit: String? = null
    var messagingValuePreInit: Map<String, Any>? = null

    /**
     * AndroidX requires launchers to be registered before the activity is started, so this object
     * must be built early in the activity's lifecycle. The launcher's callback forwards each
     * chooser result to shareResult.
     */
    private val sharingResult: ActivityResultLauncher<Intent> = mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    { shareResult(it) }

    /** Dispatch a message from the web page to its handler  */
    @JavascriptInterface
    @Throws(java.lang.Exception::class)
    fun handle(topic: String, content: String?) {
        // Absent or malformed JSON gives null args instead of throwing, so every handler that
        // takes args must accept null.
        val args = try { if (content == null) null else JSONObject(content) } catch (e: java.lang.Exception) {null}
        Log.d("SnW", "Handle $topic, $args")
        // The when has no else branch, so an unknown topic is logged above and then ignored.
        when(topic) {
            "native:rateApp" -> onNativeRateApp()
            "native:playAudio" -> onNativePlayAudio(args)
            "native:stopAudio" -> onNativeStopAudio(args)
            "native:hapticFeedback" -> onHapticFeedback()
            "initialize" -> onInitialize()
            "gameReady" -> onGameReady()
            "messaging:subscribe" -> onMsgSub(args)
            "messaging:unsubscribe" -> onMsgUnsub(args)
            "analytics:logEvent" -> onAnalyticsLogEvent(args)
            "analytics:setUserProperty" -> onAnalyticsSetUserProperty(args)
            "storage:delete" -> onStorageDelete(args)
            "storage:update" -> onStorageUpdate(args)
            "supportsCompressedTextures" -> onSupportsCompressedTextures(args)
            "feed:updateBigHitFeedListener" -> onUpdateBigHitFeedListener(args)
            "functions:canShowRewardedAd" -> onCanShowRewardedAd(args)
            "functions:authLogout" -> onAuthLogout(args)
            "functions:authLogin" -> onAuthLogin(args)
            "functions:claimRewardMultiplier" -> onClaimRewardMultiplier(args)
            "functions:getRewardForPlacement" -> onGetRewardForPlacement(args)
            "functions:createRounds" -> onCreateRounds(args)
            "functions:getPlayerProfile" -> onGetPlayerProfile(args)
            "functions:getPlayerRewards" -> onGetPlayerRewards()
            "functions:getLeaderboard" -> onGetLeaderboard(args)
            "functions:getBigHits" -> onGetBigHits(args)
            "functions:invite" -> onInvite(args)
            "functions:getPlayerMissions" -> onGetPlayerMissions()
            "functions:claimDailies" -> onClaimDailies(args)
            "functions:claimHourlyBonus" -> onClaimHourly(args)
            "functions:iapPurchase" -> onIAPPurchase(args)
            "functions:getStoreProducts" -> onGetStoreProducts(args)
            "functions:updatePlayerProfile" -> onUpdatePlayerProfile(args)
            "functions:updatePlayerMission" -> onUpdatePlayerMission(args)
            "functions:resetAccount" -> onResetAccount()
            "functions:readInboxMessage" -> onReadInboxMessage(args)
            "functions:claimGift" -> onClaimGift(args)
            "functions:showRewardedAd" -> onShowRewardedAd(args)
            "functions:requestAppTracking" -> onRequestAppTracking()
            "functions:validatePlayerUsername" -> onValidatePlayerUsername(args)
            "functions:putPlayerUnlockables" -> onPutPlayerUnlockables(args)
            "invites:accept" -> onInvitesAccept(args)
            "functions:setPlayerBalance" -> onSetPlayerBalance(args)
            "functions:setPlayerGemsBalance" -> onSetPlayerGemsBalance(args)
            "functions:setPlayerLevel" -> onSetPlayerLevel(args)
            "functions:resetRewardAllowance" -> onResetRewardAllowance(args)
        }
    }

    /**
     * strJson is pasted in unquoted as a JavaScript expression, so it must already be valid JSON.
     * handler is placed inside double quotes. For example, buildJsExec("gameReady") produces
     * window.app.bridge.handle("gameReady", {}). An error thrown by the page's handler is reported
     * through the page's Rollbar and never reaches native code.
     */
    private fun buildJsExec(handler: String, strJson: String = "{}"): String {
        return """
        try {
            window.app.bridge.handle("$handler", $strJson);
        } catch (error) {
            Rollbar.error("Could not execute app.bridge handler.", error);
        }
        """
    }

    /**
     * WebView calls must happen on the UI thread, hence runOnUiThread. The catch only covers
     * failures while posting the runnable, not errors raised later inside it.
     */
    fun sendMsg(handler: String, strJson: String = "{}") {
        val js = buildJsExec(handler,strJson)
        Log.d("SnW", "eval JS $js")
        try { mActivity.runOnUiThread { mActivity.webView.evaluateJavascript(js) {} } }
        catch (error: java.lang.Exception) { mActivity.rollbar.log("$error - $js", Level.ERROR) }
    }

    /**
     * The coroutine suspends until evaluateJavascript's callback delivers the script's result as
     * JSON text. Every double quote is stripped from that text, so "abc" resumes as abc. If
     * posting to the UI thread throws, the error is logged and the coroutine resumes with that
     * exception.
     */
    suspend fun sendMsgGetResult(handler: String, strJson: String = "{}"): String = suspendCoroutine {
        val js = buildJsExec(handler,strJson)
        Log.d("SnW", "eval JS $js")
        try { mActivity.runOnUiThread { mActivity.webView.evaluateJavascript(js) {s -> it.resume(s.replace("\"","")) } } }
        catch (error: java.lang.Exception) { mActivity.rollbar.log("$error - $js", Level.ERROR); it.resumeWithException(error) }
    }

    fun sendMsg(handler: String, json: JSONObject) = sendMsg(handler, json.toString())

    /**
     * serializeNulls keeps null fields as JSON null instead of dropping them. If Gson fails, an
     * ErrorResponse is sent to the same handler so the page still gets a reply.
     */
    fun sendMsg(handler: String, responseDataObj: Any) {
        val json = try {
            GsonBuilder().serializeNulls().registerTypeAdapter(
                Date::class.java,
                UnixtimeAdapter()
            ).create().toJson(responseDataObj)
        }
        catch (e: JsonIOException) { Gson().toJson(ErrorResponse("Could not convert class to JSON response")) }
        return sendMsg(handler,json)
    }

    /**
     * Converts a Date to and from a JSON number of epoch milliseconds, so Date(1000) is written as
     * 1000 and read back from it.
     */
    class UnixtimeAdapter : TypeAdapter<Date?>() {
        override fun write(out: JsonWriter?, value: Date?) {
            if (value == null) { if (out != null) { out.nullValue() } }
            else { if (out != null) { out.value(value.time) } }
        }
        override fun read(reader: JsonReader?): Date? { return if (reader == null) null else { Date(reader.nextLong()) } }
    }

    /**
     * "fb_messenger" and "fb_post" use the matching Facebook dialog only when it can show link
     * content. Those dialogs receive only the URI, not text. Any other method, or a dialog that
     * cannot show, falls back to a plain-text ACTION_SEND chooser whose message is text and uri
     * joined by a space. Only this fallback leads to a reply through shareResult.
     */
    fun share(text: String, uri: Uri, method: String) {
        val content = ShareLinkContent.Builder().setContentUrl(uri).build()
        var success = false
        if (method == "fb_messenger" && MessageDialog.canShow(ShareLinkContent::class.java)) {
            success = true
            MessageDialog.show(mActivity, content)
        }
        else if (method == "fb_post" && ShareDialog.canShow(ShareLinkContent::class.java)) {
            success = true
            ShareDialog.show(mActivity, content)
        }
        if (!success) {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "$text $uri")
                type = "text/plain"
            }
            val shareIntent = Intent.createChooser(sendIntent, "Invite friends!")
            sharingResult.launch(shareIntent)
        }
    }

    private fun shareResult(result: ActivityResult) {
        // success is always true here; send tells whether the chooser ended with RESULT_OK.
        val response = InviteSendResponse(success = true, send = result.resultCode == Activity.RESULT_OK)
        // The reply goes to the same "functions:invite" handler the page used to start the invite,
        // wrapped in ResponseData.
        sendMsg("functions:invite",ResponseData(response))
    }

    /**
     * Each coroutine failure is logged to Rollbar and answered on the given handler topic. The
     * message starts with msg, or with the handler name if msg is null, so a failure with no msg
     * gives "functions:getBigHits: java.io.IOException".
     */
    fun exceptionHandler(handler: String, msg: String? = null) = CoroutineExceptionHandler { _, exception ->
        mActivity.rollbar.log(exception, Level.ERROR)
        val eMsg = msg ?: handler
        sendMsg(handler,ErrorResponse("$eMsg: $exception"))
    }
}
