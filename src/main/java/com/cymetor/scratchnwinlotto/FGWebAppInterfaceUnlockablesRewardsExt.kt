/*
 * Two handlers answer web-app requests by reading a JSON progression table from Remote Config,
 * checking the cached player and replying through sendMsg with either ResponseData or
 * ErrorResponse. onPutPlayerUnlockables validates the category and index and checks the gem price.
 * It writes the unlocked value into the player's in-memory unlockables progress, then runs the gem
 * and unlockables updates concurrently and records history only if both succeed.
 * onGetPlayerRewards fetches rewards in a coroutine and refreshes each reward's allowance from its
 * matching placement before replying. Every early failure logs to Rollbar and sends an error
 * tagged with the same handler name.
 */
package com.cymetor.scratchnwinlotto

import android.util.Log
import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.RewardProgression
import com.cymetor.scratchnwinlotto.types.UnlockResponse
import com.cymetor.scratchnwinlotto.types.UnlockablesProgression
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.Gson
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file holds a section of the web app interface extension functions: the handlers
// that spend gems to unlock items and that fetch a player's rewards.

fun FGWebAppInterface.onPutPlayerUnlockables(content: JSONObject?) {
    val handler = "functions:putPlayerUnlockables"

    val player = mActivity.player
    if (player == null) {
        mActivity.rollbar.log("$handler - Player instance is not set.", Level.ERROR)
        sendMsg(handler, ErrorResponse("Player instance is not set."))
        return
    }

    // A null content and a missing or non-string key both end as null, so one error path covers
    // all three cases.
    val category = try {
        content?.getString("category")
    } catch (e: Exception) {
        null
    }
    if (category == null) {
        mActivity.rollbar.log("$handler - The category was not specified.", Level.ERROR)
        sendMsg(handler, ErrorResponse("The category was not specified."))
        return
    }

    // A missing or non-numeric value makes getInt throw, which is turned into null here.
    val index = try {
        content?.getInt("index")
    } catch (e: Exception) {
        null
    }
    if (index == null) {
        mActivity.rollbar.log("$handler - The index was not specified.", Level.ERROR)
        sendMsg(handler, ErrorResponse("The index was not specified."))
        return
    }

    // A parse exception and a null result from Gson both lead to the single error branch below.
    val progression = try {
        Gson().fromJson(Firebase.remoteConfig.getString("unlockables_progression"), UnlockablesProgression::class.java)
    } catch (e: Exception) {
        Log.e("SmW", "Could not parse RemoteConfig value for key unlockables_progression")
        null
    }
    if (progression == null) {
        mActivity.rollbar.log(
            "$handler - Could not retrieve or parse RemoteConfig value for `unlockables_progression`.",
            Level.ERROR)
        sendMsg(handler, ErrorResponse("Could not retrieve or parse RemoteConfig value for `unlockables_progression`."))
        return
    }

    val categoryData = progression.categories[category] ?: run {
        val error = "Could not find progression data for category `$category`."
        mActivity.rollbar.log("$handler - $error", Level.ERROR)
        sendMsg(handler, ErrorResponse(error))
        return
    }

    // Negative indices are rejected too; a category with 3 entries accepts only 0, 1 and 2.
    if (index !in categoryData.indices) {
        val error = "Progression category index `$index` is out of range."
        mActivity.rollbar.log("$handler - $error", Level.ERROR)
        sendMsg(handler, ErrorResponse(error))
        return
    }

    // The list stored for this category is used when the unlockables document exists; otherwise a
    // new empty list is started.
    val unlockables = player.progress
        ?.find { it.id == Player.Progress.DocId.UNLOCKABLES.value }
        ?.values?.get(category) ?: mutableListOf()

    val indexData = categoryData[index]
    val price = indexData.gems

    // Checked before any progress is edited, so a rejected purchase leaves the player's progress
    // untouched.
    if (player.gems < price) {
        mActivity.rollbar.log("$handler - Player has insufficient gems.", Level.ERROR)
        sendMsg(handler, ErrorResponse("Player has insufficient gems.", "failed-precondition"))
        return
    }

    // Pad the list with empty slots up to the unlocked index
    for (i in 0..index) {
        // Only missing slots are filled, and add at i == size appends; a list of size 1 with index
        // 3 gains nulls at 1, 2 and 3, giving size 4.
        if (i !in unlockables.indices) {
            unlockables.add(i, null)
        }
    }

    // A config entry without a value stores 1, the same default sent back in the response.
    unlockables[index] = indexData.value ?: 1

    // An existing unlockables document gets its category list replaced; otherwise a new document
    // holding just this category is appended. Nothing is stored when player.progress is null.
    val progressIndex = player.progress
        ?.indexOfFirst { it.id == Player.Progress.DocId.UNLOCKABLES.value }
        ?.takeIf { it > -1 }
    progressIndex?.let {
        player.progress?.get(it)?.values?.set(category, unlockables)
    } ?: player.progress?.add(Player.Progress(
        Player.Progress.DocId.UNLOCKABLES.value,
        mutableMapOf(category to unlockables)))

    // Captured before the launch, so the history entry uses the balance that passed the price
    // check.
    val prevGems = player.gems
    GlobalScope.launch(exceptionHandler(handler, "Could not get player rewards")) {
        // Both updates run concurrently and each yields a Boolean; awaitAll waits for both before
        // the result is judged.
        val results = listOf(
            async { updatePlayerGems(player, price) },
            async { updatePlayerUnlockables(player, category, unlockables) }
        ).awaitAll()

        // History is appended and success sent only when every update returned true.
        if (results.all { it }) {
            player.appendHistory("SG-$category-$index", "g", prevGems, prevGems - price, mActivity.kronosTimeMs)
            sendMsg(handler, ResponseData(UnlockResponse(category, index, indexData.value ?: 1, price)))
        } else {
            sendMsg(handler, ErrorResponse("Could not update player or unlockables."))
        }
    }
}

fun FGWebAppInterface.onGetPlayerRewards() {
    val handler = "functions:getPlayerRewards"

    val player = mActivity.player
    if (player == null) {
        mActivity.rollbar.log("$handler - Player instance is not set.", Level.ERROR)
        sendMsg(handler, ErrorResponse("Player instance is not set."))
        return
    }

    val progression = try {
        Gson().fromJson(Firebase.remoteConfig.getString("reward_progression"), RewardProgression::class.java)
    } catch (e: Exception) {
        Log.e("SmW", "Could not parse RemoteConfig value for key reward_progression")
        null
    }
    if (progression == null) {
        mActivity.rollbar.log(
            "$handler - Could not retrieve or parse RemoteConfig value for `reward_progression`",
            Level.ERROR)
        sendMsg(handler, ErrorResponse("Could not retrieve or parse RemoteConfig value for `reward_progression`"))
        return
    }

    // Local type for the success payload, carrying the full table alongside the rewards.
    class RewardsResponse(val rewardProgression: RewardProgression, val rewards: List<Player.Reward>)

    // Exceptions from the API call or allowance updates land here and are reported with the
    // exception text.
    val errorHandler = CoroutineExceptionHandler { _, exception ->
        val error = "Could not get player rewards $exception"
        mActivity.rollbar.log(exception, Level.ERROR)
        sendMsg(handler, ErrorResponse(error))
    }
    GlobalScope.launch(errorHandler) {
        val rewards = API.getPlayerRewards(player)

        // Rewards whose id has no placement in the table are passed on unchanged.
        for (i in rewards.indices) {
            progression.placements[rewards[i].id]?.let {
                rewards[i].updateAllowance(it, mActivity.kronosTimeMs)
            }
        }
        sendMsg(handler, ResponseData(RewardsResponse(progression, rewards)))
    }
}
