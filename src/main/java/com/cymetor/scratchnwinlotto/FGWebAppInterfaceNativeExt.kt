/*
 * Extension handlers let FGWebAppInterface start or stop audio through the activity's audioPlayer,
 * open the Play in-app review flow and reset the account. Malformed audio payloads are silently
 * ignored, while review and reset failures go to the activity's rollbar logger.
 */
package com.cymetor.scratchnwinlotto

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import com.google.android.play.core.review.ReviewManagerFactory
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun FGWebAppInterface.onNativePlayAudio(content: JSONObject?)
{
    // A null content or a missing or unreadable "file" key ends the call without playing anything.
    val file = try {
        content?.getString("file")
    } catch (e: Exception) {
        null
    } ?: return
    // loop and once each fall back to false when absent or not boolean, so {"file":"x"} plays x
    // with both false.
    mActivity.audioPlayer.playFile(
        file,
        try {
            content?.getBoolean("loop")
        } catch (e: Exception) {
            null
        } ?: false,
        try {
            content?.getBoolean("once")
        } catch (e: Exception) {
            null
        } ?: false
    )
}

fun FGWebAppInterface.onNativeStopAudio(content: JSONObject?)
{
    val file = try
    {
        content?.getString("file")
    }
    catch (_: Exception)
    {
        null
    } ?: return
    mActivity.audioPlayer.stopFile(file)
}

fun FGWebAppInterface.onNativeRateApp() {
    val manager = ReviewManagerFactory.create(mContext)
    val request = manager.requestReviewFlow()
    // The review flow can launch only after the request succeeds, since it needs the ReviewInfo
    // the request yields.
    request.addOnCompleteListener {
        if (it.isSuccessful) {
            val reviewInfo = it.result
            manager.launchReviewFlow(mActivity, reviewInfo)
        } else {
            // There was some problem, log it.
            mActivity.rollbar.log("Review info could not be created ${it.exception?.localizedMessage}",
                Level.ERROR)
        }
    }
}

fun FGWebAppInterface.onResetAccount()
{
    // The handler catches any exception thrown by the reset or cleanup, logs it as critical and
    // shows an error.
    GlobalScope.launch(
        CoroutineExceptionHandler { _, throwable ->
        mActivity.rollbar.log(throwable, Level.CRITICAL)
        mActivity.showErrorMessage("Could not reset account.", "Please try closing and re-opening app.", false)
    }) {
        // Local cleanup runs only when this returns true; false leaves everything untouched and
        // shows nothing.
        if (API.resetAccount())
        {
            mActivity.getPreferences(Context.MODE_PRIVATE).edit {
                remove("ftuPlays")
                apply()
            }

            // Dismiss all notifications currently shown by this app
            with(NotificationManagerCompat.from(mContext)) {
                cancelAll()
            }

            mActivity.gameData.deleteAll()

            // The WebView is reloaded on the UI thread because the coroutine runs off it.
            mActivity.runOnUiThread {
                mActivity.webView.reload()
            }
        }
    }
}
