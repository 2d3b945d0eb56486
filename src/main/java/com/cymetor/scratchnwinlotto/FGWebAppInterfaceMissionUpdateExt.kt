/*
 * Handles a web request to move one of the player's missions to a new state and always answers on
 * the "functions:updatePlayerMission" channel. It checks the JSON payload, the player and the
 * mission's RemoteConfig definition in turn. Each failed check is logged to Rollbar, answered with
 * an ErrorResponse, and ends the call. The state change runs in a GlobalScope coroutine. That
 * coroutine edits the mission in the player's in-memory list, launches child jobs to store the
 * reward and the mission, and replies with a MissionUpdateProgress. Only two transitions are acted
 * on; any other request still gets a reply, with changes false.
 */
package com.cymetor.scratchnwinlotto

import com.appodeal.ads.Appodeal
import com.cymetor.scratchnwinlotto.types.Mission
import com.cymetor.scratchnwinlotto.types.MissionUpdateProgress
import com.cymetor.scratchnwinlotto.types.Player.Mission.MissionState
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.Gson
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun FGWebAppInterface.onUpdatePlayerMission(content: JSONObject?) {
    var missionID: String? = null
    try {
        // getString throws when the key is missing, and a null content gives null. Either way the
        // empty catch leaves missionID null, so the check below reports it.
        missionID = content?.getString("id")
    } catch (e: Exception) {
    }

    if (missionID == null) {
        mActivity.rollbar.log(
            "functions:updatePlayerMission - The mission ID was not specified", Level.ERROR
        )

        sendMsg(
            "functions:updatePlayerMission",
            ErrorResponse("The mission ID was not specified")
        )

        return
    }

    var missionState: MissionState? = null
    try {
        val state = content?.getInt("state")
        // The number is matched against each MissionState's value. A missing field, a non-numeric
        // value or a number with no matching entry all leave missionState null.
        missionState = MissionState.entries.firstOrNull { it.value == state }
    } catch (e: Exception) {
    }

    if (missionState == null) {
        mActivity.rollbar.log(
            "functions:updatePlayerMission - The mission state was not specified", Level.ERROR
        )

        sendMsg(
            "functions:updatePlayerMission",
            ErrorResponse("The mission state was not specified")
        )

        return
    }

    val player = mActivity.player

    if (player == null) {
        mActivity.rollbar.log(
            "functions:updatePlayerMission - Player instance is not set.", Level.ERROR
        )

        sendMsg(
            "functions:updatePlayerMission",
            ErrorResponse("Player instance is not set.")
        )

        return
    }

    val missionConfigKey = Mission.idToConfigKey(missionID)
    // A parse exception becomes null here. Gson also returns null for an empty string, so both
    // cases reach the null check below.
    val missionConfig = try {
        Gson().fromJson(
            Firebase.remoteConfig.getString(missionConfigKey), Mission::class.java
        )
    } catch (e: Exception) {
        android.util.Log.e("SmW", "Could not parse RemoteConfig value for key $missionConfigKey")

        null
    }

    if (missionConfig == null) {
        val errorStr = "Could not retrieve or parse RemoteConfig value for `$missionConfigKey`"

        mActivity.rollbar.log(
            "functions:updatePlayerMission - $errorStr", Level.ERROR
        )

        sendMsg(
            "functions:updatePlayerMission",
            ErrorResponse(errorStr)
        )

        return
    }

    // indexOfFirst gives -1 when no mission matches, and a null missions list gives null; both are
    // rejected. The coroutine later reads the mission through this index, not by ID.
    val missionIndex = player.missions?.indexOfFirst { it.id == missionID }
    if (missionIndex == null || missionIndex < 0) {
        val errorStr = "Player does not have mission with ID `${missionID}`"

        mActivity.rollbar.log(
            "functions:updatePlayerMission - $errorStr", Level.ERROR
        )

        sendMsg(
            "functions:updatePlayerMission",
            ErrorResponse(errorStr)
        )

        return
    }

    // An exception in this block or in one of its launched child jobs reaches this handler, which
    // logs it and replies with an error.
    GlobalScope.launch(
        CoroutineExceptionHandler { _, exception ->
            val errorStr = "Could not update player mission $exception"

            mActivity.rollbar.log(exception, Level.ERROR)

            sendMsg(
                "functions:updatePlayerMission", ErrorResponse(
                    errorStr,
                )
            )
        },
    ) {
        var changes = false
        var showRewardMultiplierAd = false

        // The label lets the unknown-reward branch leave with return@update. The mission is then
        // left unchanged, but a response is still sent with changes false.
        run update@{
            when {
                // Completion is accepted only from GOALS_FINISHED. Any other pairing of requested
                // and current state matches no branch.
                missionState == MissionState.COMPLETED && player.missions!!.get(missionIndex).state == MissionState.GOALS_FINISHED.value -> {
                    val rewardData = mutableMapOf<String, Any>("ut" to Timestamp.now())

                    when {
                        missionConfig.reward.type == "coins" -> {
                            rewardData["c"] =
                                FieldValue.increment(missionConfig.reward.amount.toLong())

                            // A multiplier ad is offered only if the mission's ad flag is not true
                            // and a rewarded video can be shown for this placement. The coin
                            // amount is then stored under "missionComplete" for later use.
                            if (player.missions!!.get(missionIndex).ad != true && Appodeal.canShow(
                                    Appodeal.REWARDED_VIDEO,
                                    FGWebAppInterface.AppodealPlacements.EARN_REWARD_MULTIPLIER.value,
                                )
                            ) {
                                mActivity.pendingRewardMultipliers["missionComplete"] =
                                    listOf(Pair("coins", missionConfig.reward.amount))

                                showRewardMultiplierAd = true
                            }
                        }

                        missionConfig.reward.type.startsWith("ticket.") -> {
                            // For example, a type of "ticket.gold" gives the key "frt.gold". Only
                            // the part after the last dot is used, so "ticket.a.b" gives "frt.b".
                            val ticketID = missionConfig.reward.type.split(".").last()

                            rewardData["frt.${ticketID}"] =
                                FieldValue.increment(missionConfig.reward.amount.toLong())
                        }

                        else -> {
                            // Unknown reward types leave the mission unchanged
                            return@update
                        }
                    }

                    // The state is changed in memory before the storage jobs start, so both those
                    // jobs and the response below see the new state.
                    player.missions!!.get(missionIndex).state = MissionState.COMPLETED.value
                    player.missions!!.get(missionIndex).updatedAt = mActivity.kronosDate

                    // These child jobs run concurrently, and the response below is sent without
                    // waiting for them to finish.
                    launch {
                        UpdatePlayerRewardLambda(
                            player, rewardData
                        )()
                    }

                    launch {
                        UpdatePlayerMissionFirst(
                            player, missionIndex
                        )()
                    }

                    changes = true
                }

                // A skip is accepted only from IN_PROGRESS.
                missionState == MissionState.SKIPPED && player.missions!!.get(missionIndex).state == MissionState.IN_PROGRESS.value -> {
                    player.missions!!.get(missionIndex).state = MissionState.SKIPPED.value
                    player.missions!!.get(missionIndex).updatedAt = mActivity.kronosDate

                    launch {
                        UpdatePlayerMissionSecond(
                            player, missionIndex
                        )()
                    }

                    changes = true
                }
            }
        }

        // This is built whether or not anything changed, and it carries the mission entry as it
        // now stands in memory.
        val missionUpdate = MissionUpdateProgress(
            changes, missionConfig, player.missions!!.get(missionIndex), showRewardMultiplierAd
        )

        sendMsg("functions:updatePlayerMission", ResponseData(missionUpdate))
    }
}
