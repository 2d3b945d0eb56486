/*
 * Plays a batch of scratch tickets for one ticket key when the web view asks, and answers under
 * the same function name. Arguments, the current player and a set of Remote Config JSON blobs
 * (parsed with Gson) are checked first, and the funds check follows. Client tickets are then
 * generated and replayed one by one against a local running balance, gem count and XP, building an
 * ordered event list per round. The full PlayData reply goes out before any persistence.
 * Afterwards background coroutines save stats, tickets, missions and leaderboard entries, and
 * update the progress notification.
 */
package com.cymetor.scratchnwinlotto

import android.content.Context
import android.util.Log
import android.view.WindowManager
import androidx.core.content.edit
import com.appodeal.ads.Appodeal
import com.cymetor.scratchnwinlotto.types.AutoplayAchievementProgression
import com.cymetor.scratchnwinlotto.types.BigHitsProgression
import com.cymetor.scratchnwinlotto.types.FTUE
import com.cymetor.scratchnwinlotto.types.LevelProgression
import com.cymetor.scratchnwinlotto.types.MathModel
import com.cymetor.scratchnwinlotto.types.Mission
import com.cymetor.scratchnwinlotto.types.PlayData
import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.RecurringAd
import com.cymetor.scratchnwinlotto.types.Room
import com.cymetor.scratchnwinlotto.types.Round
import com.cymetor.scratchnwinlotto.types.Ticket
import com.cymetor.scratchnwinlotto.types.TicketConfig
import com.cymetor.scratchnwinlotto.types.VariableRTP
import com.cymetor.scratchnwinlotto.types.WinSizeProgression
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.Gson
import com.onesignal.OneSignal
import com.rollbar.api.payload.data.Level
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Every failure path logs to Rollbar, sends an ErrorResponse under functionName and returns.
 * Checks run in order, so the first failing one decides the message.
 */
fun FGWebAppInterface.onCreateRounds(content: JSONObject?) {
    // Success and error replies both use this name, which is how the web side pairs a reply with
    // its request.
    val functionName = "functions:createRounds"

    if (content == null) {
        mActivity.rollbar.log("$functionName - Arguments are required.", Level.ERROR)
        sendMsg(functionName, ErrorResponse("Arguments are required."))
        return
    }

    // A missing or non-string `key` makes getString throw JSONException, which is turned into null
    // here.
    val key = try { content.getString("key") } catch (e: JSONException) { null }

    if (key == null) {
        mActivity.rollbar.log("$functionName - Arguments `quantity` and `key` are required.", Level.ERROR)
        sendMsg(functionName, ErrorResponse("Arguments `quantity` and `key` are required."))
        return
    }

    val player = mActivity.player
    if (player == null) {
        mActivity.rollbar.log("$functionName - Current player is not set", Level.ERROR)
        sendMsg(functionName, ErrorResponse("Current player is not set"))
        return
    }

    // Each Remote Config read follows the same pattern: a parse exception or a null result from
    // Gson both fall into the null check that follows.
    val levelProgression = try { Gson().fromJson(
        Firebase.remoteConfig.getString("level_progression"),
        LevelProgression::class.java
    ) } catch (e: Exception) { Log.e("SmW", "Could not parse RemoteConfig value for key level_progression"); null }

    if (levelProgression == null) {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for `level_progression`"
        mActivity.rollbar.log("$functionName - $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    val autoplayAchievementProgression = try { Gson().fromJson(
        Firebase.remoteConfig.getString("autoplay_achievement_progression"),
        AutoplayAchievementProgression::class.java
    ) } catch (e: Exception) { Log.e("SmW", "Could not parse RemoteConfig value for key autoplay_achievement_progression"); null }

    if (autoplayAchievementProgression == null) {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for `autoplay_achievement_progression`"
        mActivity.rollbar.log("$functionName - $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    // Unlike the other blobs this one may stay null; the big-hit threshold later falls back to 10.
    val bigHitsProgression = try { Gson().fromJson(
        Firebase.remoteConfig.getString("big_hits_progression"),
        BigHitsProgression::class.java
    ) } catch (e: Exception) { Log.e("SmW", "Could not parse RemoteConfig value for key big_hits_progression"); null }

    val roomConfigs = Room.getAll(mActivity)

    // The ticket UI config and the math model are looked up per ticket as `ticket_<key>` and
    // `mm_<key>`.
    val ticketUiConfig = try { Gson().fromJson(
        Firebase.remoteConfig.getString("ticket_${key}"),
        TicketConfig::class.java
    ) } catch (e: Exception) { Log.e("SmW", "Could not parse RemoteConfig value for key ticket_${key}"); null }
    if (ticketUiConfig == null) {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for ticket ui config."
        mActivity.rollbar.log("$functionName - $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    val mathModel = try { Gson().fromJson(
        Firebase.remoteConfig.getString("mm_${key}"),
        MathModel::class.java
    ) } catch (e: Exception) { Log.e("SmW", "Could not parse RemoteConfig value for key mm_$key"); null }
    if (mathModel == null) {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for ticket math model."
        mActivity.rollbar.log("$functionName - $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    val ftueConfig = try { Gson().fromJson(
        Firebase.remoteConfig.getString("ftue"),
        FTUE::class.java
    ) } catch (e: Exception) { Log.e("SmW", "Could not parse RemoteConfig value for key ftue"); null }
    if (ftueConfig == null) {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for FTUE config."
        mActivity.rollbar.log("$functionName = $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    val variableRtpConfig = try { Gson().fromJson(
        Firebase.remoteConfig.getString("variable_rtp"),
        VariableRTP::class.java
    ) } catch (e: Exception) { Log.e("SmW", "Could not parse RemoteConfig value for key variable_rtp"); null }
    if (variableRtpConfig == null) {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for variable_rtp config."
        mActivity.rollbar.log("$functionName = $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    val winSizeProgression = try { Gson().fromJson(
        Firebase.remoteConfig.getString("win_size_progression"),
        WinSizeProgression::class.java
    ) } catch (e: Exception) { Log.e("SmW", "Could not parse RemoteConfig value for key win_size_progression"); null }
    if (winSizeProgression == null) {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for win_size_progression config."
        mActivity.rollbar.log("$functionName = $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    val recurringAdConfig = try { Gson().fromJson(
        Firebase.remoteConfig.getString("recurring_ad"),
        RecurringAd::class.java
    ) } catch (e: Exception) { Log.e("SmW", "Could not parse RemoteConfig value for key recurring_ad"); null }
    if (recurringAdConfig == null) {
        val errorMsg = "Could not retrieve or parse RemoteConfig value for recurring_ad config."
        mActivity.rollbar.log("$functionName = $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    // The session counter goes up once per request that gets past config loading, including
    // requests a later check rejects. The recurring-ad check below reads it.
    mActivity.sessionPlayCount = mActivity.sessionPlayCount + 1

    // `quantity` defaults to 1 when it is absent or not an int.
    val quantity = try { content.getInt("quantity") } catch (e: Exception) { 1 }
    val matchingFtu = player.freeRoomTickets[key] ?: 0
    // While the player holds free room tickets for this key, the multiplier is forced to 1 and the
    // request's value is ignored.
    val betMultiplier = if (matchingFtu == 0) try { content.getInt("betMultiplier") } catch (e: Exception) { 1 } else 1

    if (quantity < 1 || betMultiplier < 1) {
        val errorMsg = "Arguments `quantity` and `betMultiplier` must be positive."
        mActivity.rollbar.log("$functionName - $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    // The first room whose ticket list contains the key is taken as the current room; its index
    // drives the room-unlock check on level-up.
    val currentRoomConfig: Room? = roomConfigs.find { it.tickets.contains(key) }

    if (currentRoomConfig == null) {
        val errorMsg = "Could not find room for the ticket key `$key`."
        mActivity.rollbar.log("$functionName = $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    // Autoplay is kept as 0 or 1 so it can be added straight to the player's autoplay count.
    val isAutoPlay = try { if (content.getBoolean("autoplay")) 1 else 0 } catch (e: Exception) { 0 }
    if (isAutoPlay != 0) {
        mActivity.runOnUiThread {
            mActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Cancelling the previous timer makes each autoplay request restart the 30-second window.
        // The screen stays on only while autoplay requests keep arriving within 30 s of each
        // other.
        mActivity.screenIdleTimer?.cancel()
        val screenIdleTimer = Timer()
        val timerTask: TimerTask = object : TimerTask() {
            // Timer runs its task on its own thread, so the window flag change is posted back to
            // the UI thread.
            override fun run() {
                mActivity.runOnUiThread {
                    mActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
        screenIdleTimer.schedule(timerTask, 30000)
        mActivity.screenIdleTimer = screenIdleTimer
    }

    // The count includes this request. It stays fixed for every ticket of the batch.
    val totalAutoplayCount = player.autoPlayCount + isAutoPlay
    val playerCoins = player.coins
    // Gems and XP are local running totals, changed per ticket below and handed to
    // updatePlayerStats at the end.
    var playerGems = player.gems
    var playerXp = player.xp
    val mutableMissions = mutableListOf<UpdateMission>()

    // For example, a ticket bet of 5 with multiplier 3 gives 15 per ticket.
    val betAmount = ticketUiConfig.bet * betMultiplier

    // Free tickets cover the first tickets of the batch. With betAmount 15, quantity 5 and 2 free
    // tickets the cost is 15 × 3 = 45. With more free tickets than quantity, the cost is 0.
    val cost = betAmount * Math.max(0, quantity - matchingFtu)

    if (playerCoins < cost) {
        val errorMsg = "Player has insufficient funds."
        mActivity.rollbar.log("$functionName - $errorMsg", Level.ERROR)
        // "failed-precondition" lets the web side tell lack of funds apart from other errors.
        sendMsg(functionName, ErrorResponse(errorMsg, "failed-precondition"))
        return
    }

    val playData = PlayData()
    val ftuPlays = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("ftuPlays", 0)
    var ftuTriggerOutcome: Int? = null

    // For example, with 3 trigger outcomes, stored plays 0, 1 and 2 keep the player first-time,
    // and at 3 the flag turns false. Only the `irish_charms` key gets a forced outcome, picked by
    // the stored play index.
    if (mActivity.isFtuSession && player.isFirstTimeUser) {
        player.isFirstTimeUser = ftuPlays < ftueConfig.plays.triggerOutcomes.size

        if (player.isFirstTimeUser && key == "irish_charms") {
            playData.ftue = true
            ftuTriggerOutcome = ftueConfig.plays.triggerOutcomes.getOrNull(ftuPlays)
        }

        // The counter goes up on every request in an FTU session while the player was still
        // flagged first-time, whatever the key.
        mActivity.getPreferences(Context.MODE_PRIVATE).edit {
            putInt("ftuPlays", ftuPlays + 1)
            apply()
        }
    }

    val testTriggerPayout = try { content.getInt("test_trigger_payout") } catch (e: Exception) { null }

    // Outside production a test payout forces the highest match outcome not above it
    if (testTriggerPayout != null &&
        mActivity.env != Environment.PRODUCTION) {

        // Areas are tried in order while the result is still 0. Within an area, each match draw
        // replaces the result with the index of its last win factor not above the payout. Example:
        // factors [0, 2, 5, 10] and payout 6 give index 2.
        ftuTriggerOutcome = 0

        mathModel.areas.forEach {
            if (ftuTriggerOutcome == 0) {
                ftuTriggerOutcome = it.draws.fold(0) { acc, draw ->
                    if (draw.type == "match") {
                        return@fold draw.winFactors.foldIndexed(0) { i, innerAcc, factor ->
                            if (factor <= testTriggerPayout) return@foldIndexed i
                            innerAcc
                        }
                    }
                    acc
                }
            }
        }
    }

    // The RTP is computed once and shared by every ticket in the batch.
    val playerRtp = player.determineRtp(
        variableRtpConfig,
        mActivity.kronosClock.currentNtpTimeMs
    )

    val clientTickets: MutableList<Round.ClientTicket> = mutableListOf()

    // One failed generation aborts the whole request before coins, missions or tickets are
    // touched. The session count, FTU counter and screen timer have already changed by then.
    for (i in 0 until quantity) {
        try {
            clientTickets.add(Round.ClientTicket.generate(
                ticketUiConfig,
                betMultiplier,
                mathModel,
                playerRtp,
                mActivity.kronosDate,
                ftuTriggerOutcome
            ))
        } catch (e: Exception) {
            val errorMsg = "Could not create client tickets from the UI config and math model provided."
            mActivity.rollbar.log("$functionName - $errorMsg", Level.ERROR)
            sendMsg(functionName, ErrorResponse(errorMsg))
            return
        }
    }

    // Each ticket is tied to the player's Firestore document; saving happens only in the
    // background block at the end.
    val ticketsToSave: MutableList<Ticket> = clientTickets.map {
        Ticket.fromClientTicket(
            it,
            playerRtp,
            Firebase.firestore.collection("players").document(player.id),
            mActivity.kronosDate
        )
    }.toMutableList()

    // `awardCoins` is used only for the history entry. With 100 coins, cost 45 and winnings 60 it
    // is 115.
    var winnings = clientTickets.sumOf { it.winnings }
    val awardCoins = playerCoins + (winnings - cost)

    player.appendHistory("BT-$quantity-$key", "c", playerCoins, awardCoins, mActivity.kronosTimeMs)
    // The history XP gain counts every ticket at betAmount, free ones included.
    player.appendHistory("BT-$quantity-$key", "xp", playerXp, playerXp + betAmount*quantity, mActivity.kronosTimeMs)

    // The same incremented play count is sent for every ticket in the batch. For example, 4
    // earlier plays of this key give 5.
    val gameplayCount = player.ticketPlayCount.getOrDefault(key, 0) + 1
    var matchingTicketFtu = matchingFtu
    var currentBalance = playerCoins

    // Each round's events come in a fixed order. PLAY_TICKET and OUTCOME come first.
    // AUTOPLAY_ACHIEVEMENT, any LEVEL_UP and ROOM_UNLOCK, and EARN_XP follow, then mission events
    // and RECURRING_AD.
    clientTickets.forEach {
        val events: MutableList<Round.Event> = mutableListOf()

        // The bet is taken only once no free tickets remain. With 2 free of 3 tickets, only the
        // third is charged.
        if (matchingTicketFtu == 0) {
            currentBalance -= it.bet
        }

        val playEvent = Round.Event(
            "PLAY_TICKET",
            Round.Event.PlayerChange(
                currentBalance,
                mapOf(key to gameplayCount)
            )
        )

        // The free ticket is used up, and the event reports how many remain for this key.
        if (matchingTicketFtu > 0) {
            matchingTicketFtu -= 1

            playEvent.player?.freeRoomTickets = mapOf(
                key to matchingTicketFtu
            )
        }

        events.add(playEvent)

        val winFactor = it.winnings/it.bet
        var targetWinSize: WinSizeProgression.Size? = null
        // Every size is checked, so the last matching size in the list wins. A null max means no
        // upper bound.
        winSizeProgression.sizes.forEach { size ->
            if (size.multiple.min <= winFactor && (size.multiple.max == null || winFactor <= size.multiple.max)) {
                targetWinSize = size
            }
        }

        currentBalance += it.winnings

        if (targetWinSize != null) {
            playerGems += targetWinSize!!.gems
        }

        events.add(Round.Event(
            "OUTCOME",
            Round.Event.PlayerChange(
                currentBalance,
                playerGems
            ),
            targetWinSize
        ))

        // The reward fires when the request's total autoplay count is a multiple of the configured
        // frequency.
        if (isAutoPlay != 0 && totalAutoplayCount % autoplayAchievementProgression.frequency == 0) {
            player.appendHistory(
                "APA-$totalAutoplayCount",
                "c",
                currentBalance,
                currentBalance + autoplayAchievementProgression.coinReward,
                mActivity.kronosTimeMs
            )

            currentBalance += autoplayAchievementProgression.coinReward

            val evt = Round.Event(
                "AUTOPLAY_ACHIEVEMENT",
                Round.Event.PlayerChange(
                    currentBalance,
                    null,
                    playerXp
                ),
                Round.Event.AutoplayAchievement(
                    autoplayAchievementProgression.coinReward,
                    totalAutoplayCount
                )
            )

            // The pending multiplier is stored under a fixed key, so a later achievement replaces
            // an earlier one.
            if (Appodeal.canShow(Appodeal.REWARDED_VIDEO, FGWebAppInterface.AppodealPlacements.EARN_REWARD_MULTIPLIER.value)) {
                mActivity.pendingRewardMultipliers["playerAutoplayAchievement"] = listOf(
                    Pair("coins", autoplayAchievementProgression.coinReward)
                )
                evt.pendingMultiplierAvailable = true
            }

            events.add(evt)
        }

        val oldXp = playerXp
        // Each ticket adds its own bet as XP.
        playerXp += it.bet

        // Thresholds are running sums of xpDelta. Index 0 is the step to level 2, hence i + 2. A
        // level fires only when this ticket crosses its threshold, oldXp < threshold ≤ playerXp.
        // Example: deltas [100, 200], XP going from 90 to 105 crosses 100, which gives level 2 and
        // coinReward[0].
        levelProgression.xpDelta.foldIndexed(0) { i, xpLevel, xpDelta ->
            val newLevelNumber = i + 2
            val newLevel = xpLevel + xpDelta

            if (oldXp + 1 <= newLevel && newLevel <= playerXp) {

                player.appendHistory("LU-$playerXp", "c", currentBalance, currentBalance + levelProgression.coinReward[i], mActivity.kronosTimeMs)
                currentBalance += levelProgression.coinReward[i]

                val evt = Round.Event(
                    "LEVEL_UP",
                    Round.Event.PlayerChange(
                        currentBalance,
                        null,
                        newLevel
                    )
                )

                if (Appodeal.canShow(Appodeal.REWARDED_VIDEO, FGWebAppInterface.AppodealPlacements.EARN_REWARD_MULTIPLIER.value)) {
                    mActivity.pendingRewardMultipliers["playerLevelUp"] = listOf(
                        Pair(
                            "coins",
                            levelProgression.coinReward[i]
                        )
                    )
                    evt.pendingMultiplierAvailable = true
                }

                events.add(evt)

                OneSignal.User.addTag("level", newLevelNumber.toString())

                // Only the room right after the current one is checked. ROOM_UNLOCK is added when
                // that room's required level equals the level just reached.
                val nextRoomConfig = roomConfigs.find { roomConfig ->
                    roomConfig.index == currentRoomConfig.index + 1
                }

                if (nextRoomConfig?.level == newLevelNumber) {
                    events.add(Round.Event(
                        "ROOM_UNLOCK",
                        nextRoomConfig.index
                    ))
                }

                return@foldIndexed newLevel
            } else if (playerXp >= newLevel) return@foldIndexed newLevel

            xpLevel
        }

        events.add(Round.Event(
            "EARN_XP",
            Round.Event.PlayerChange(
                null,
                null,
                playerXp
            )
        ))

        val winFactorWithoutBet = it.winnings/it.bet

        // The label lets the early return skip the whole mission block when no mission is in
        // progress. A null mission list skips it too.
        run hasProgress@{
            player.missions?.let { missions ->
                if (missions.any { m -> m.state == Player.Mission.MissionState.IN_PROGRESS.value } != true) return@hasProgress

                missions.forEachIndexed { idx, m ->
                    val missionConfigKey = try { Mission.idToConfigKey(m.id) } catch (e: Exception) { return@forEachIndexed }
                    val missionConfig = try { Gson().fromJson(
                        Firebase.remoteConfig.getString(missionConfigKey),
                        Mission::class.java
                    ) } catch (e: Exception) { Log.e("SmW", "Could not parse RemoteConfig value for key $missionConfigKey"); null }

                    if (missionConfig == null) {
                        mActivity.rollbar.log(Exception("Could not retrieve RemoteConfig value for `$missionConfigKey`"), Level.ERROR)
                        return@forEachIndexed
                    }

                    if (m.state != Player.Mission.MissionState.IN_PROGRESS.value) return@forEachIndexed

                    // The count list is grown to one entry per goal. A goal whose count already
                    // equals its repeat (default 1) is done. That return moves on to the next
                    // goal.
                    missionConfig.goals.forEachIndexed { i, g ->
                        if (i !in m.count.indices) {
                            m.count.add(i, 0)
                        }
                        if (m.count[i] == g.repeat ?: 1) return@forEachIndexed

                        var increment = false

                        // "play" always counts. "win…" counts any positive win, or a factor of at
                        // least 10 for "medium" and at least 100 for "large". "hit:<x>" counts if
                        // any hit result has that placement or display. Other types are ignored.
                        // Example: winnings 200 on bet 2 satisfy "win:large".
                        if (g.type == "play") {
                            increment = true
                        } else if (g.type.startsWith("win")) {
                            val target = g.type.split(":").last()
                            var matchSize = winFactorWithoutBet > 0

                            if (target == "medium") {
                                matchSize = winFactorWithoutBet > 0 && 10 <= winFactorWithoutBet
                            } else if (target == "large") {
                                matchSize = winFactorWithoutBet > 0 && 100 <= winFactorWithoutBet
                            }

                            increment = matchSize
                        } else if (g.type.startsWith("hit:")) {
                            val split = g.type.split(":")
                            val hitFound = it.result.indexOfFirst { r -> r.hit && (r.placement == split[1] || r.display == split[1]) }
                            increment = hitFound >= 0
                        } else return@forEachIndexed

                        // A goal with a source counts only for this ticket key (`ticket.<key>`) or
                        // this exact bet (`bet.<bet>`).
                        if (increment &&
                            (g.source == null || g.source == "ticket.$key" || g.source == "bet.${it.bet}")) {

                            m.count[i] = (m.count[i] ?: 0) + 1
                            // One entry per mission for the whole batch. It shares the player's
                            // mission object, so every save sees its latest counts.
                            if (mutableMissions.none { mu -> mu.id == m.id }) mutableMissions.add(UpdateMission(m.id, m))
                        }
                    }

                    // Example: goals with repeat 3 and no repeat need 4 counts in total before the
                    // mission is marked GOALS_FINISHED.
                    val totalGoals = missionConfig.goals.fold(0) { acc, g -> acc + (g.repeat ?: 1) }
                    val totalGoalCount = m.count.fold(0) { acc, v -> acc + (v ?: 0) }

                    if (totalGoals == totalGoalCount) {
                        val updateIdx = mutableMissions.indexOfFirst { mu -> mu.id == m.id }

                        if (updateIdx >= 0) {
                            mutableMissions[updateIdx].data.state =
                                Player.Mission.MissionState.GOALS_FINISHED.value
                        } else {
                            m.state = Player.Mission.MissionState.GOALS_FINISHED.value
                            mutableMissions.add(UpdateMission(m.id, m))
                        }
                    }
                }

                // The update list spans the whole batch, so each round reports every mission
                // touched so far in the batch, with its current state.
                for (m in mutableMissions) {
                    if (m.data.state == Player.Mission.MissionState.IN_PROGRESS.value) {
                        events.add(Round.Event(
                            "MISSION_PROGRESS",
                            Round.Event.PlayerChange(m.data)
                        ))
                    } else if (m.data.state == Player.Mission.MissionState.GOALS_FINISHED.value) {
                        events.add(Round.Event(
                            "MISSION_ACCOMPLISHED",
                            Round.Event.PlayerChange(m.data)
                        ))
                    }
                }
            }
        }

        // The ad event depends on the session play count, which is fixed for the request, and on a
        // rewarded video being ready.
        if (mActivity.sessionPlayCount % recurringAdConfig.frequency == 0 &&
            Appodeal.canShow(Appodeal.REWARDED_VIDEO)) {
            events.add(Round.Event(
                "RECURRING_AD",
                "EarnRecurringGems"
            ))
        }

        playData.rounds.add(Round(
            it,
            events
        ))
    }

    var responseMessage: ResponseData

    try {
        responseMessage = ResponseData(
            playData
        )
    } catch (e: Exception) {
        val errorMsg = "Could not create JSON response."
        mActivity.rollbar.log("$functionName - $errorMsg", Level.ERROR)
        sendMsg(functionName, ErrorResponse(errorMsg))
        return
    }

    // The reply goes out before anything is saved. Later save failures reach only the Rollbar
    // handler, not the web view.
    sendMsg(functionName, responseMessage)

    GlobalScope.launch(CoroutineExceptionHandler { _, exception ->
        val errorMsg = "Error executing async process $exception"
        mActivity.rollbar.log("$functionName - $errorMsg", Level.ERROR)
    }) {
        // withContext returns only after all child launches finish. A child's exception ends the
        // block early and goes to the handler.
        withContext(Dispatchers.IO) {
            launch {
                // The final simulated balance, gems and XP become the player's stored stats,
                // together with cost, winnings and the free-ticket count used.
                updatePlayerStats(
                    currentBalance,
                    playerGems,
                    playerXp,
                    cost,
                    winnings,
                    player,
                    key,
                    gameplayCount,
                    isAutoPlay != 0,
                    matchingFtu,
                    quantity
                )
            }

            launch {
                saveTickets(ticketsToSave)
            }

            // Each touched mission is saved in its own coroutine.
            mutableMissions.forEach {
                launch {
                    updatePlayerMission(player, it)
                }
            }

            // Leaderboard and big-hit posts are skipped when no NTP time is available.
            mActivity.kronosClock.currentNtpTimeMs?.let { t ->

                if (winnings > 0) {
                    launch {
                        postLeaderboardWinnings(
                            player,
                            winnings,
                            t
                        )
                    }
                }

                // The strict comparison keeps the first ticket when winnings tie.
                val playHighestWin: Round.ClientTicket? = clientTickets.fold(null) { acc: Round.ClientTicket?, ticket ->
                    if (acc == null || acc.winnings < ticket.winnings) {
                        return@fold ticket
                    }
                    return@fold acc
                }

                if (playHighestWin != null) {
                    val highestMultiplier = playHighestWin.winnings/playHighestWin.bet
                    // The big-hit threshold defaults to 10 when the progression config was
                    // missing.
                    val minMultiplier = bigHitsProgression?.minMultiplier ?: 10

                    if (minMultiplier <= highestMultiplier) {
                        launch {
                            postBigHitWinnings(
                                player,
                                playHighestWin,
                                highestMultiplier,
                                t,
                                ticketUiConfig,
                                this@onCreateRounds
                            )
                        }
                    }
                }
            }
        }

        // This runs only after every save has completed without throwing.
        mActivity.updateProgressNotification()
    }
}
