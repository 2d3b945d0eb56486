/*
 * Handles two profile requests from the web layer: checking whether a username is free, and saving
 * profile changes. Each handler first checks its input and the current player on the calling
 * thread. If anything is missing, it logs to Rollbar and replies with an error. Otherwise it makes
 * the API call inside a GlobalScope coroutine. Every path ends by replying through sendMsg under
 * the request's own "functions:..." key.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.gson.Gson
import com.onesignal.OneSignal
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

fun FGWebAppInterface.onValidatePlayerUsername(content: JSONObject?) {
    if (content == null) {
        mActivity.rollbar.log("functions:validatePlayerUsername - Arguments are required.", Level.ERROR)
        sendMsg("functions:validatePlayerUsername", ErrorResponse("Arguments are required."))
        return
    }

    // getString throws JSONException when the key is absent, and that becomes an error reply
    // instead of propagating.
    val username = try {
        content.getString("username")
    } catch (e: JSONException) {
        mActivity.rollbar.log("functions:validatePlayerUsername - Argument `username` is required.", Level.ERROR)
        sendMsg("functions:validatePlayerUsername", ErrorResponse("Argument `username` is required."))
        return
    }

    val player = mActivity.player
    if (player == null) {
        mActivity.rollbar.log("functions:validatePlayerUsername - Current player is not set", Level.ERROR)
        sendMsg("functions:validatePlayerUsername", ErrorResponse("Current player is not set"))
        return
    }

    // Trimming keeps surrounding spaces out of both the comparison below and the API call.
    val playerUsername = username.trim()

    // If it's the same as current username, there is no need to check
    if (player.username?.lowercase() == playerUsername.lowercase()) {
        // The match ignores case, so "Bob " against a stored "bob" replies here without calling
        // the API; a null stored username never matches.
        sendMsg("functions:validatePlayerUsername", SuccessResponse(false))
        return
    }

    // The coroutine is fire-and-forget, so this function returns before any reply and the reply
    // comes from the coroutine.
    GlobalScope.launch {
        try {
            // Check if username is available
            val isAvailable = API.validatePlayerUsername(playerUsername)

            sendMsg(
                "functions:validatePlayerUsername",
                ResponseData(SuccessResponse(isAvailable))
            )
        } catch (e: API.APIError) {
            // API errors keep the server's code; any other exception gets a generic message.
            // Neither path logs to Rollbar.
            sendMsg(
                "functions:validatePlayerUsername",
                ErrorResponse(e.msg, code = e.code)
            )
        } catch (e: Exception) {
            sendMsg(
                "functions:validatePlayerUsername",
                ErrorResponse(e.localizedMessage ?: "Invalid username")
            )
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun FGWebAppInterface.onUpdatePlayerProfile(content: JSONObject?) {
    if (content == null) {
        mActivity.rollbar.log("functions:updatePlayerProfile - Arguments are required.", Level.ERROR)
        sendMsg("functions:updatePlayerProfile", ErrorResponse("Arguments are required."))
        return
    }

    val player = mActivity.player
    if (player == null) {
        mActivity.rollbar.log("functions:updatePlayerProfile - Current player is not set", Level.ERROR)
        sendMsg("functions:updatePlayerProfile", ErrorResponse("Current player is not set"))
        return
    }

    GlobalScope.launch {
        try {
            // The whole request object is converted to a map and sent unchanged, so every key from
            // the web side reaches the API, not just email.
            val ret = API.updatePlayerProfile(Gson().fromJson(content.toString(), MutableMap::class.java) as Map<String, Any>)

            sendMsg("functions:updatePlayerProfile", ResponseData(SuccessResponse(ret)))

            // The email is registered only when the request had one and the update returned true.
            // The reply has already gone out, so failures here are swallowed.
            if (content.has("email") && ret) {
                try {
                    val email = content.getString("email")
                    OneSignal.login(player.id)
                    OneSignal.user.addEmail(email)
                } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            // The exception's text goes to both Rollbar and the web reply.
            val errorMsg = "Could not update player profile $e"
            mActivity.rollbar.log("functions:updatePlayerProfile - $errorMsg", Level.ERROR)
            sendMsg("functions:updatePlayerProfile", ErrorResponse(errorMsg))
        }
    }
}
