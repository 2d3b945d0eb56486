/*
 * Handlers for incoming web-interface messages that directly overwrite a player's stored data:
 * coins balance, gems balance, XP for a target level, and reward allowances. Each handler first
 * requires mActivity.player. A missing player, a bad argument or an unreadable RemoteConfig value
 * is logged to rollbar, answered with an ErrorResponse through sendMsg, and ends the handler
 * early. Valid requests launch a GlobalScope coroutine guarded by exceptionHandler, write through
 * API with an "ut" timestamp, and then either reply with success or, for the level handler, reload
 * the webView.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.LevelProgression
import com.cymetor.scratchnwinlotto.types.RewardProgression
import com.google.firebase.Timestamp
import com.rollbar.api.payload.data.Level

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * onSetPlayerBalance sets the player's coins balance to the provided argument.
 */
fun FGWebAppInterface.onSetPlayerBalance(content: JSONObject?) {
    val player = mActivity.player ?: run {
        mActivity.rollbar.log("functions:setPlayerBalance - Player instance is not set.", Level.ERROR)
        sendMsg("functions:setPlayerBalance", ErrorResponse("Player instance is not set."))
        return
    }

    // getInt throws when the key is absent or its value can't be converted to an int, and the
    // catch turns that into null, so a bad value, a missing key and null content all produce the
    // same "required" error.
    val balance: Int? = try {
        content?.getInt("balance")
    } catch (e: Exception) {
        null
    }
    if (balance === null) {
        mActivity.rollbar.log("functions:setPlayerBalance - Arguments `balance` is required.", Level.ERROR)
        sendMsg("functions:setPlayerBalance", ErrorResponse("Arguments `balance` is required."))
        return
    }

    // The write runs off the calling thread, and success is sent only after updatePlayer returns.
    // If updatePlayer throws, exceptionHandler takes over and no success message is sent.
    GlobalScope.launch(exceptionHandler("functions:setPlayerBalance", "Could not update player's balance.")) {
        API.updatePlayer(player, mapOf(
            "c" to balance,
            "ut" to Timestamp.now()
        ))
        sendMsg("functions:setPlayerBalance", ResponseData(SuccessResponse(true)))
    }
}

/**
 * onSetPlayerGemsBalance sets the player's gems balance to the provided argument.
 */
fun FGWebAppInterface.onSetPlayerGemsBalance(content: JSONObject?) {
    val player = mActivity.player ?: run {
        mActivity.rollbar.log("functions:setPlayerGemsBalance - Player instance is not set.", Level.ERROR)
        sendMsg("functions:setPlayerGemsBalance", ErrorResponse("Player instance is not set."))
        return
    }

    val balance: Int? = try {
        content?.getInt("balance")
    } catch (e: Exception) {
        null
    }
    if (balance === null) {
        mActivity.rollbar.log("functions:setPlayerGemsBalance - Arguments `balance` is required.", Level.ERROR)
        sendMsg("functions:setPlayerGemsBalance", ErrorResponse("Arguments `balance` is required."))
        return
    }

    GlobalScope.launch(exceptionHandler("functions:setPlayerGemsBalance", "Could not update player's balance.")) {
        API.updatePlayer(player, mapOf(
            "g" to balance,
            "ut" to Timestamp.now()
        ))
        sendMsg("functions:setPlayerGemsBalance", ResponseData(SuccessResponse(true)))
    }
}

/**
 * onSetPlayerLevel sets the player's level to the provided argument.
 */
fun FGWebAppInterface.onSetPlayerLevel(content: JSONObject?) {
    val player = mActivity.player ?: run {
        mActivity.rollbar.log("functions:setPlayerLevel - Player instance is not set.", Level.ERROR)
        sendMsg("functions:setPlayerLevel", ErrorResponse("Player instance is not set."))
        return
    }

    // Only levels 1 through 254 pass. Out-of-range values such as 0 or 300 are rejected with the
    // same "required" message as a missing argument.
    val level = try {
        content?.getInt("level")
    } catch (e: Exception) {
        null
    }?.takeIf { it in 1..254 } ?: run {
        mActivity.rollbar.log("functions:setPlayerLevel - Arguments `level` is required.", Level.ERROR)
        sendMsg("functions:setPlayerLevel", ErrorResponse("Arguments `level` is required."))
        return
    }

    val lvlProgression = mActivity.getRemoteConfigJSON<LevelProgression>("level_progression") ?: run {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for `level_progression`"
        mActivity.rollbar.log("functions:setPlayerLevel - $errorMsg", Level.ERROR)
        sendMsg("functions:setPlayerLevel", ErrorResponse(errorMsg))
        return
    }

    GlobalScope.launch(exceptionHandler("functions:setPlayerLevel", "Could not update player's balance.")) {
        // Sum the XP deltas of all levels below the target level.
        var xp = 0
        // Example: level 3 with xpDelta [100, 200, 300] adds indices 0 and 1, giving 300, while
        // level 1 gives 0. If the list has fewer than level - 1 entries, only the entries present
        // are summed.
        lvlProgression.xpDelta.forEachIndexed { index, xpDelta ->
            if (index < level - 1) {
                xp += xpDelta
            }
        }

        // Only xp and the timestamp are written, and no response message is sent on success.
        API.updatePlayer(player, mapOf(
            "xp" to xp,
            "ut" to Timestamp.now()
        ))
        // The reload is posted with runOnUiThread because Android WebView methods must be called
        // on the main thread, and this coroutine is not on it.
        mActivity.runOnUiThread {
            mActivity.webView.reload()
        }
    }
}

/**
 * onResetRewardAllowance resets the allowance of all user's reward to the base value
 * defined in the rewards progression.
 */
fun FGWebAppInterface.onResetRewardAllowance(content: JSONObject?) {
    val player = mActivity.player ?: run {
        mActivity.rollbar.log("functions:resetRewardAllowance - Player instance is not set.", Level.ERROR)
        sendMsg("functions:resetRewardAllowance", ErrorResponse("Player instance is not set."))
        return
    }

    // also returns the non-null progression, so the ?: branch below runs only when the config
    // could not be read or parsed.
    mActivity.getRemoteConfigJSON<RewardProgression>("reward_progression")?.also { progression ->
        GlobalScope.launch(exceptionHandler("functions:resetRewardAllowance", "Could not update player's balance.")) {
            val rewards = API.getPlayerRewards(player)
            // Rewards whose id has no placement in the progression are skipped. The rest are
            // updated concurrently as child async jobs, and awaitAll holds the success reply until
            // every update finishes; a failure in any job reaches exceptionHandler.
            rewards.mapNotNull {
                progression.placements[it.id]?.let { placementProgression ->
                    async {
                        // The allowance is reset to the placement's throttle rate, which is the
                        // base value for that reward.
                        it.allowance = placementProgression.throttle.rate
                        API.updatePlayerReward(player, it)
                    }
                }
            }.awaitAll()
            sendMsg("functions:resetRewardAllowance", ResponseData(SuccessResponse(true)))
        }
    } ?: run {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for `reward_progression`"
        mActivity.rollbar.log("functions:resetRewardAllowance - $errorMsg", Level.ERROR)
        sendMsg("functions:resetRewardAllowance", ErrorResponse(errorMsg))
        return
    }
}
