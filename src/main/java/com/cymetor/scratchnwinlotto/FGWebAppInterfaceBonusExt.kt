/*
 * Handles two coin-bonus claims sent from the web layer: a daily claim that tracks a streak of
 * consecutive days, and an hourly claim with a fixed period. Each handler reads its payout table
 * from Remote Config as JSON and checks the player's last claim time against the kronos clock. An
 * early claim is rejected with an ErrorResponse. Otherwise the handler updates the in-memory
 * player and, if a rewarded video can show, registers a pending multiplier. A background coroutine
 * then writes the changes to the backend, replies through sendMsg and schedules a reminder
 * notification.
 */
package com.cymetor.scratchnwinlotto

import android.util.Log
import androidx.core.os.bundleOf
import com.appodeal.ads.Appodeal
import com.cymetor.scratchnwinlotto.types.DailiesResponse
import com.cymetor.scratchnwinlotto.types.DailyCoins
import com.cymetor.scratchnwinlotto.types.HourlyBonusResponse
import com.cymetor.scratchnwinlotto.types.HourlyCoins
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.Gson
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Replies on the "functions:claimDailies" channel, with either a DailiesResponse or an
 * ErrorResponse.
 */
fun FGWebAppInterface.onClaimDailies(content: JSONObject?) {
    val player = mActivity.player
    if (player == null) {
        val log = "functions:claimDailies - Player instance is not set."
        mActivity.rollbar.log(log, Level.ERROR)
        sendMsg("functions:claimDailies", ErrorResponse("Player instance is not set."))
        return
    }

    // Both a parse exception and a null result from Gson lead to the same error reply below.
    var dailyCoins: DailyCoins?
    try {
        val str = Firebase.remoteConfig.getString("daily_coins")
        dailyCoins = Gson().fromJson(str, DailyCoins::class.java)
    } catch (e: Exception) {
        Log.e("SmW", "Could not parse RemoteConfig value for key daily_coins")
        dailyCoins = null
    }
    if (dailyCoins == null) {
        val log = "functions:claimDailies - Could not retrieve or parse RemoteConfig value for daily coins config."
        mActivity.rollbar.log(log, Level.ERROR)
        sendMsg("functions:claimDailies", ErrorResponse("Could not retrieve or parse RemoteConfig value for daily coins config."))
        return
    }

    val res = DailiesResponse(dailyCoins.days)
    val hoursSinceLastBonus = player.hoursSinceLastDailiesClaim(mActivity.kronosTimeMs)
    // The 24-hour gate applies only when a previous claim exists, so a player's first daily claim
    // always passes.
    if (player.lastDailiesClaimAt != null) {
        if (hoursSinceLastBonus < 24) {
            val src = if (content != null)
                try { content.getString("openSource") } catch (e: Exception) { "" } ?: ""
            else ""

            val msg = "Daily coins not available yet. Hours lapsed: $hoursSinceLastBonus. Source: $src."
            val log = "functions:claimDailies - $msg"
            mActivity.rollbar.log(log, Level.WARNING)
            sendMsg("functions:claimDailies", ErrorResponse(msg))
            return
        }
    }

    // A claim within 48 hours of the last one extends the streak, and anything later resets it.
    // For example, a count of 3 claimed after 30 hours becomes 4, while a count of 3 claimed after
    // 50 hours becomes 0.
    val consecutiveCount = if (hoursSinceLastBonus < 48 && player.lastDailiesClaimAt != null)
        player.consecutiveDailiesCount + 1
    else
        0
    player.consecutiveDailiesCount = consecutiveCount
    player.lastDailiesClaimAt = mActivity.kronosDate

    // The streak count is the index into the configured days, so a first claim pays days[0].
    val amount = coinsForDay(res, player.consecutiveDailiesCount)
    res.bonus.consecutiveDays = player.consecutiveDailiesCount
    res.bonus.coins = amount

    // The multiplier is stored under the claim name, so a later rewarded-video flow can look up
    // the coins it multiplies.
    if (Appodeal.canShow(Appodeal.REWARDED_VIDEO, FGWebAppInterface.AppodealPlacements.EARN_REWARD_MULTIPLIER.value)) {
        mActivity.pendingRewardMultipliers["claimDailies"] = listOf("coins" to amount)
        res.pendingMultiplierAvailable = true
    }

    // The player fields were assigned before launch, so the coroutine writes the new streak and
    // claim time, and "c" is incremented on the server rather than overwritten.
    GlobalScope.launch {
        API.updatePlayer(player, mapOf(
            "ldc" to Timestamp(player.lastDailiesClaimAt!!),
            "cdc" to player.consecutiveDailiesCount,
            "c" to FieldValue.increment(amount.toLong()),
            "ut" to Timestamp.now())
        )
        sendMsg("functions:claimDailies", ResponseData(res))

        val timedNotifId = DailyCoins.NOTIFIER_CODE
        // Uses count + 1 so the reminder shows the amount of the next day's claim.
        val title = "Your daily bonus of ${coinsForDay(res, player.consecutiveDailiesCount + 1)} coins is ready!"
        val text = "Click to collect."
        // The delay is 3600 × 24 × 1000 = 86,400,000 ms, which is one day.
        mActivity.createTimedNotification(
            timedNotifId,
            3600 * 24 * 1000,
            title,
            text,
            bundleOf("source" to "dailyCoins")
        )
    }

    // Runs on the calling thread without waiting for the coroutine, and records the coin balance
    // before and after the payout.
    player.appendHistory("CD-${res.bonus.consecutiveDays}", "c", player.coins, player.coins + amount, mActivity.kronosTimeMs)
}

// Days beyond the configured list pay out the last day's amount.
private fun coinsForDay(res: DailiesResponse, index: Int): Int {
    // Any index outside 0..lastIndex, including a negative one, falls back to the last entry. With
    // 7 days, index 9 pays days[6].
    return if (index in 0..res.days.indices.last) res.days[index].coins else res.days.last().coins
}

/**
 * Replies on the "functions:claimHourlyBonus" channel. Unlike the daily claim, it has no streak
 * and always pays the configured coins.
 */
fun FGWebAppInterface.onClaimHourly(content: JSONObject?) {
    val player = mActivity.player
    if (player == null) {
        val log = "functions:claimHourlyBonus - Player instance is not set."
        mActivity.rollbar.log(log, Level.ERROR)
        sendMsg("functions:claimHourlyBonus", ErrorResponse("Player instance is not set."))
        return
    }

    var hourlyCoins: HourlyCoins?
    try {
        val str = Firebase.remoteConfig.getString("hourly_coins")
        hourlyCoins = Gson().fromJson(str, HourlyCoins::class.java)
    } catch (e: Exception) {
        Log.e("SmW", "Could not parse RemoteConfig value for key hourly_coins")
        hourlyCoins = null
    }
    if (hourlyCoins == null) {
        val log = "functions:claimHourlyBonus - Could not retrieve or parse RemoteConfig value for hourly coins config."
        mActivity.rollbar.log(log, Level.ERROR)
        sendMsg("functions:claimHourlyBonus", ErrorResponse("Could not retrieve or parse RemoteConfig value for hourly coins config."))
        return
    }

    val hoursSinceLastBonus = player.hoursSinceLastHourlyBonusClaim(mActivity.kronosTimeMs)
    // A claim is early while fewer hours than the period have passed. With a period of 4 and 3
    // hours elapsed, it is rejected.
    if (hourlyCoins.period > hoursSinceLastBonus) {
        // The minute count only feeds the message. With no previous claim it falls back to the
        // current date, which gives about 0.
        val minutesSinceLastBonus = ((mActivity.kronosTimeMs - (player.lastHourlyBonusClaimAt ?: mActivity.kronosDate).time) / 60000.0).toInt()
        val src = if (content != null)
            try { content.getString("openSource") } catch (e: Exception) { "" } ?: ""
        else ""

        val msg = "Hourly coins not available yet. Period: ${hourlyCoins.period}, minutes lapsed: $minutesSinceLastBonus. Source: $src."
        val log = "functions:claimHourlyBonus - $msg"
        mActivity.rollbar.log(log, Level.WARNING)
        sendMsg("functions:claimHourlyBonus", ErrorResponse(msg))
        return
    }

    player.lastHourlyBonusClaimAt = mActivity.kronosDate

    // Here the response and the multiplier check are built inside the coroutine, after the backend
    // update has been issued.
    GlobalScope.launch {
        API.updatePlayer(player, mapOf(
            "lhc" to Timestamp(player.lastHourlyBonusClaimAt!!),
            "c" to FieldValue.increment(hourlyCoins.coins.toLong()),
            "ut" to Timestamp.now())
        )

        val bonus = HourlyBonusResponse.Bonus(hourlyCoins.period, hourlyCoins.coins)
        val res = HourlyBonusResponse(bonus)

        if (Appodeal.canShow(Appodeal.REWARDED_VIDEO, FGWebAppInterface.AppodealPlacements.EARN_REWARD_MULTIPLIER.value)) {
            mActivity.pendingRewardMultipliers["claimHourlyBonus"] = listOf("coins" to hourlyCoins.coins)
            res.pendingMultiplierAvailable = true
        }

        sendMsg("functions:claimHourlyBonus", ResponseData(res))

        val timedNotifId = HourlyCoins.NOTIFIER_CODE
        val title = "Your ${hourlyCoins.period}-hour bonus of ${hourlyCoins.coins} coins is ready!"
        val text = "Click to collect."
        // The reminder fires one period later. A period of 4 gives 14,400,000 ms.
        mActivity.createTimedNotification(
            timedNotifId,
            3600 * hourlyCoins.period * 1000,
            title,
            text,
            bundleOf("source" to "hourlyCoins")
        )
    }

    // Appended right after launch, so it can run before the backend write finishes.
    player.appendHistory("CH", "c", player.coins, player.coins + hourlyCoins.coins, mActivity.kronosTimeMs)
}
