package com.cymetor.scratchnwinlotto

import android.util.Log
import com.cymetor.scratchnwinlotto.types.FTUE
import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.PlayerDefaults
import com.google.firebase.Firebase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.Gson
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

// Helpers for FGWebAppInterface's player profile loading: creating a player profile for a new
// account and handling a player Firestore snapshot.

private val TAG = "SmW"

private suspend fun onGetPlayerProfileGeneratePhoto(fgwai: FGWebAppInterface): String {
    return API.attempt(10) {
        fgwai.sendMsgGetResult("player:generatePhoto")
    }
}

private suspend fun onGetPlayerProfileCreatePlayerProfile(fgwai: FGWebAppInterface, msgId: String, content: JSONObject?, uid: String) {
    val activity = fgwai.mActivity

    // Get player default values for creating a player profile
    val playerDefaults: PlayerDefaults? = try {
        // Malformed JSON throws and is turned into null, so a bad value and an unparseable one
        // both stop at the null check below.
        val playerDefaultsJson = Firebase.remoteConfig.getString("player_defaults")
        Gson().fromJson(playerDefaultsJson, PlayerDefaults::class.java)
    } catch (e: Exception) {
        Log.e(TAG, "Could not parse RemoteConfig value for key player_defaults")
        null
    }
    if (playerDefaults === null) {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for `player_defaults`"
        activity.rollbar.log("$msgId - $errorMsg", Level.CRITICAL)
        val errorRes = ErrorResponse(errorMsg)
        fgwai.sendMsg(msgId, errorRes)
        return
    }

    // Get FTUE values for creating a player profile
    val ftue: FTUE? = try {
        val ftueJson = Firebase.remoteConfig.getString("ftue")
        Gson().fromJson(ftueJson, FTUE::class.java)
    } catch (e: Exception) {
        Log.e(TAG, "Could not parse RemoteConfig value for key ftue")
        null
    }
    if (ftue === null) {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for `ftue`"
        activity.rollbar.log("$msgId - $errorMsg", Level.CRITICAL)
        val errorRes = ErrorResponse(errorMsg)
        fgwai.sendMsg(msgId, errorRes)
        return
    }

    // Create player profile object
    activity.player = Player(createdAt = activity.kronosDate, updatedAt = activity.kronosDate)
    activity.player?.let { player: Player ->
        player.id = uid
        // Absent defaults fall back to zero coins and no free room tickets.
        player.coins = playerDefaults.coins ?: 0
        player.freeRoomTickets = playerDefaults.freeRoomTickets ?: mapOf<String, Int>()

        // Generate player username
        player.username = onGetPlayerProfileGenerateUsername(fgwai)
        // Set player username lowercase to player username
        player.usernameLowercase = player.username?.lowercase(Locale.ROOT)

        // Generate player photo
        player.photo = onGetPlayerProfileGeneratePhoto(fgwai)

        // Save player profile
        API.createPlayer(player)

        // Continue with onGetPlayerProfile operation after player profile was created
        onGetPlayerProfileAfterFirstProfileFetch(fgwai, msgId, content, player)
    }

    return
}

/**
 * Every failure path answers msgId with an ErrorResponse and returns, so each request gets exactly
 * one reply.
 */
fun onGetPlayerProfileHandleSnapshot(fgwai: FGWebAppInterface, handler: CoroutineExceptionHandler, msgId: String, uid: String, content: JSONObject?, snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
    // Snapshot listener reported an error
    if (e !== null) {
        // Uses the localized message when there is one, otherwise the exception's text.
        val msg = if (e.localizedMessage !== null) e.localizedMessage!! else e.toString()
        val errorRes = ErrorResponse(msg)
        fgwai.sendMsg(msgId, errorRes)
        return
    }
    // Snapshot data is null
    if (snapshot === null) {
        val errorMsg = "Player snapshot was not set"
        fgwai.mActivity.rollbar.log("$msgId - $errorMsg", Level.CRITICAL)
        val errorRes = ErrorResponse(errorMsg)
        fgwai.sendMsg(msgId, errorRes)
        return
    }

    // Player does not exist
    if (!snapshot.exists()) {
        // The listener callback cannot suspend, so profile creation runs in a coroutine, and
        // failures there go to the handler.
        GlobalScope.launch(handler) { onGetPlayerProfileCreatePlayerProfile(fgwai, msgId, content, uid) }
    }
    // Player exists
    else {
        val player = snapshot.toObject(Player::class.java)
        if (player === null) {
            val errorMsg = "Could not parse player profile"
            fgwai.mActivity.rollbar.log("$msgId - $errorMsg", Level.CRITICAL)
            val errorRes = ErrorResponse(errorMsg)
            fgwai.sendMsg(msgId, errorRes)
            return
        }
        // After first call, we're only interested in player real-time property updates
        val localPlayer = fgwai.mActivity.player
        // A listener can fire many times; only the first snapshot answers msgId, and later ones
        // just merge real-time properties into the existing player.
        if (localPlayer !== null) {
            localPlayer.updateRealtimeProperties(player)
        }
        // After first call to onGetPlayerProfile, continue with operation
        else {
            fgwai.mActivity.player = player
            GlobalScope.launch(handler) { onGetPlayerProfileAfterFirstProfileFetch(fgwai, msgId, content, fgwai.mActivity.player!!) }
        }
    }
}
