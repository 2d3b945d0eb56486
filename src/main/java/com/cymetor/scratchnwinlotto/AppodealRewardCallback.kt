/*
 * Connects Appodeal rewarded-video events to the web view: it forwards lifecycle events as "ads:"
 * messages and grants a reward when a video finishes. onRewardedVideoFinished branches on the
 * currency string. Coins and gems add to player fields, EarnMissionGoal advances the player's ad
 * mission, and the multiplier placement only reports pending multipliers. Any other value is
 * treated as a placement key in the reward_progression remote config. Each path in the finished
 * handler ends with a message on "functions:showRewardedAd". Exceptions thrown inside its
 * coroutine also get a reply through a handler that logs to Rollbar.
 */
package com.cymetor.scratchnwinlotto

import com.appodeal.ads.RewardedVideoCallbacks
import com.cymetor.scratchnwinlotto.types.AdMissionResponse
import com.cymetor.scratchnwinlotto.types.EarnRewardResponse
import com.cymetor.scratchnwinlotto.types.Mission
import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.RewardProgression
import com.cymetor.scratchnwinlotto.types.TicketConfig
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Uses the activity for the web view bridge, the current player, Rollbar logging, remote config
 * lookups and the Kronos clock.
 */
class AppodealRewardCallback(private val mActivity: MainActivity): RewardedVideoCallbacks {
    override fun onRewardedVideoLoaded(isPrecache: Boolean) {
        // The isPrecache flag is ignored, so precached and regular loads send the same message.
        mActivity.webView.webInterface.sendMsg("ads:rewardedVideoDidLoad")
    }

    /**
     * A load failure sends nothing to the web view.
     */
    override fun onRewardedVideoFailedToLoad() {
    }

    override fun onRewardedVideoShown() {
        mActivity.webView.webInterface.sendMsg("ads:rewardedVideoDidPresent")
    }

    override fun onRewardedVideoShowFailed() {
        // A show failure answers on the same channel as a finished video, with success false, so
        // the web side waiting on showRewardedAd still gets a reply.
        mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ResponseData(SuccessResponse(false)))
    }

    override fun onRewardedVideoFinished(amount: Double, currency: String) {
        val player = mActivity.player
        // The player is checked before launching, and the coroutine uses this captured instance.
        if (player == null) {
            mActivity.rollbar.log("functions:showRewardedAd - Player instance is not set.", Level.ERROR)
            mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse("Player instance is not set."))
            return
        }

        // Any exception escaping the coroutine, such as one thrown by an API call, is logged and
        // returned as an ErrorResponse on the showRewardedAd channel.
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            val description = "functions:showRewardedAd - $exception"
            mActivity.rollbar.log(exception, Level.ERROR)
            mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse(description))
        }
        GlobalScope.launch(exceptionHandler) {
            if (currency == "coins") {
                // The amount is truncated, so 12.9 becomes 12.
                val reward = amount.toInt()
                // FieldValue.increment adds the reward on the stored document rather than writing
                // an absolute value.
                API.updatePlayer(player, mapOf(
                    "c" to FieldValue.increment(reward.toLong()),
                    "ut" to Timestamp.now()
                ))

                // The history entry is computed from the local coin value, so 100 coins with a
                // reward of 25 is logged as 100 to 125.
                player.appendHistory("RV-AD", "c", player.coins, player.coins + reward, mActivity.kronosTimeMs)

                mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ResponseData(EarnRewardResponse(true, currency, reward)))
            } else if (currency == "gems") {
                val reward = amount.toInt()
                API.updatePlayer(player, mapOf(
                    "g" to FieldValue.increment(reward.toLong()),
                    "ut" to Timestamp.now()
                ))

                player.appendHistory("RV-AD", "g", player.gems, player.gems + reward, mActivity.kronosTimeMs)

                mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ResponseData(EarnRewardResponse(true, currency, reward)))
            } else if (currency == "EarnMissionGoal") {
                val adMission = API.getPlayerAdMission(player)
                if (adMission == null) {
                    val message = "functions:showRewardedAd - Ad mission for current player was not found."
                    mActivity.rollbar.log(message, Level.ERROR)
                    mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse("Ad mission for current player was not found."))
                    return@launch
                }

                // A null missions list falls back to -1 through the elvis operator and gets the
                // same error as a missing entry.
                val missionIndex = player.missions?.indexOfFirst { adMission.id == it.id } ?: -1
                if (missionIndex == -1) {
                    val message = "functions:showRewardedAd - Ad mission for current player was not found."
                    mActivity.rollbar.log(message, Level.ERROR)
                    mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse("Ad mission for current player was not found."))
                    return@launch
                }

                // The mission's goals and reward come from remote config under a key derived from
                // the ad mission id.
                val mission: Mission? = mActivity.getRemoteConfigJSON<Mission>(Mission.idToConfigKey(adMission.id))
                if (mission == null) {
                    val message = "Could not retrieve or parse RemoteConfig value for `${ Mission.idToConfigKey(adMission.id) }`"
                    mActivity.rollbar.log("functions:showRewardedAd - $message", Level.ERROR)
                    mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse(message))
                    return@launch
                }

                // Slot 0 of the count list holds the number of ads watched, and it is created as 0
                // when the list is empty.
                if (player.missions!![missionIndex].count.indices.contains(0) == false) {
                    player.missions!![missionIndex].count.add(0)
                }
                // The slot may hold null, which is treated as 0.
                var count = player.missions!![missionIndex].count[0]
                if (count == null) {
                    count = 0
                }
                player.missions!![missionIndex].count[0] = count + 1
                // The goal total sums each goal's repeat, counting a missing repeat as 1, so goals
                // with repeat 3 and null give 4.
                var goalCount = 0
                for (goal in mission.goals) {
                    val repeat = goal.repeat ?: 1
                    goalCount += repeat
                }
                // The state changes only on exact equality, so the view that first reaches the
                // total marks the goals finished.
                if (player.missions!![missionIndex].count[0] == goalCount) {
                    player.missions!![missionIndex].state = Player.Mission.MissionState.GOALS_FINISHED.value
                }
                // The result of the save is returned as the success flag, together with the
                // mission's configured reward and the updated entry.
                val result = API.updatePlayerMission(player, player.missions!![missionIndex])
                mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ResponseData(AdMissionResponse(result, mission.reward.type, mission.reward.amount, player.missions!![missionIndex])))
            } else if (currency == FGWebAppInterface.AppodealPlacements.EARN_REWARD_MULTIPLIER.value) {
                // No currency is granted here. The reply only says whether the activity holds
                // pending multipliers.
                val useRewardWheel = mActivity.pendingRewardMultipliers.isNotEmpty()
                mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ResponseData(EarnRewardResponse(useRewardWheel)))
            } else {
                val rewardProgression: RewardProgression? = mActivity.getRemoteConfigJSON<RewardProgression>("reward_progression")
                if (rewardProgression == null) {
                    val error = "functions:showRewardedAd - Could not retrieve or parse RemoteConfig value for `reward_progression`"
                    mActivity.rollbar.log(error, Level.ERROR)
                    mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse("Could not retrieve or parse RemoteConfig value for `reward_progression`"))
                    return@launch
                }

                // Unknown placements stop here before any player data is read or written.
                val rewardConfig = rewardProgression.placements[currency] ?: run {
                    val error = "Reward config could not be found for placement: $currency"
                    mActivity.rollbar.log("functions:showRewardedAd - $error", Level.ERROR)
                    mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse(error))
                    return@launch
                }

                // The response starts as unsuccessful, and name and amount are filled in only when
                // a completion is granted.
                val completed = EarnRewardResponse(false)
                val rewards = API.getPlayerRewards(player)
                // A missing entry makes `first` throw; that lands here and starts a fresh record
                // for this placement, seeded with the throttle rate.
                val reward = try {
                    rewards.first { it.id == currency }
                } catch (e: Exception) {
                    Player.Reward(currency, 0, 0, rewardConfig.throttle.rate)
                }


                // The view is counted before the allowance is recalculated, and one view's
                // allowance is then spent.
                reward.count = reward.count + 1
                // reward.id always equals currency, whether the entry was found or just created,
                // so this finds the same config as rewardConfig.
                rewardProgression.placements[reward.id]?.let {
                    reward.updateAllowance(it, mActivity.kronosTimeMs)
                }

                reward.allowance = reward.allowance - 1.0

                // With repeat 3, the third counted view makes count 3, which adds a completion and
                // resets count to 0.
                if (rewardConfig.repeat <= reward.count) {
                    reward.completions = reward.completions + 1
                    reward.count = 0

                    // A fixed amount takes precedence, otherwise one value is picked at random
                    // from the list. If neither exists, the return skips saving the reward, so
                    // this view's count and allowance change is not stored.
                    val amount = rewardConfig.reward.amount ?: rewardConfig.reward.amounts?.randomOrNull() ?: run {
                        mActivity.rollbar.log("functions:showRewardedAd - Reward amount is not specified or valid.", Level.ERROR)
                        mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse("Reward amount is not specified or valid."))
                        return@launch
                    }

                    completed.name = rewardConfig.reward.type
                    completed.amount = amount

                    if (rewardConfig.reward.type == "coins") {
                        API.updatePlayer(player, mapOf(
                            "c" to FieldValue.increment(amount.toLong()),
                            "ut" to Timestamp.now()
                        ))
                    } else if (rewardConfig.reward.type == "gems") {
                        API.updatePlayer(player, mapOf(
                            "g" to FieldValue.increment(amount.toLong()),
                            "ut" to Timestamp.now()
                        ))
                    } else if (rewardConfig.reward.type.startsWith("ticket.")) {
                        // "ticket.abc" splits into two parts and passes, while "ticket.a.b" yields
                        // three parts and is rejected.
                        val parts = rewardConfig.reward.type.split(".")
                        if (parts.size != 2) {
                            val error = "Reward type for ticket is not valid ${rewardConfig.reward.type}."
                            mActivity.rollbar.log("functions:showRewardedAd - $error", Level.ERROR)
                            mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse(error))
                            return@launch
                        }

                        val code = parts[1]

                        // The ticket config only has to exist. The grant itself increments the
                        // frt.<code> field.
                        val ticketConfig: TicketConfig? = mActivity.getRemoteConfigJSON<TicketConfig>("ticket_$code")
                        if (ticketConfig == null) {
                            val error = "Reward type for ticket key is not valid $code."
                            mActivity.rollbar.log("functions:showRewardedAd - $error", Level.ERROR)
                            mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse(error))
                            return@launch
                        }

                        API.updatePlayer(player, mapOf(
                            "frt.$code" to FieldValue.increment(amount.toLong()),
                            "ut" to Timestamp.now()
                        ))
                    } else {
                        // No balance field changes for an unknown type, and the return skips
                        // saving the reward.
                        mActivity.rollbar.log("functions:showRewardedAd - Reward type from placement is not supported.", Level.ERROR)
                        mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ErrorResponse("Reward type from placement is not supported."))
                        return@launch
                    }
                }

                // The reward entry is saved on every view, not only on completion, and the success
                // flag reflects that save.
                completed.success = API.updatePlayerReward(player, reward)
                completed.reward = reward
                mActivity.webView.webInterface.sendMsg("functions:showRewardedAd", ResponseData(completed))
            }
        }
    }

    override fun onRewardedVideoClosed(finished: Boolean) {
        // The finished flag passes through, so the web side can tell a full view from an early
        // close.
        mActivity.webView.webInterface.sendMsg("ads:rewardedVideoWillDismiss", CompletedResponse(finished))
    }

    /**
     * Expiry is ignored.
     */
    override fun onRewardedVideoExpired() {

    }

    /**
     * Clicks are ignored.
     */
    override fun onRewardedVideoClicked() {

    }
}
