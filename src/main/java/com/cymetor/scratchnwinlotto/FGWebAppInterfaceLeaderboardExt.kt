/*
 * Handles two web app requests, getLeaderboard and getBigHits, which follow the same path. Each
 * checks in order that the Kronos NTP time, the Pacific midnight time and the player are
 * available. The first one missing is logged to Rollbar and sent back as an error. Otherwise it
 * reads optional paging fields from the JSON and builds a date key for the current time shifted by
 * whole days. It then fetches the range and the player's standing in a GlobalScope coroutine.
 * Results and errors both go back through sendMsg under the same function name, with times in
 * seconds.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.BigHit
import com.cymetor.scratchnwinlotto.types.BigHitsResponse
import com.cymetor.scratchnwinlotto.types.Leaderboard
import com.cymetor.scratchnwinlotto.types.LeaderboardResponse
import com.cymetor.scratchnwinlotto.types.Player
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Web app function: getLeaderboard
 *
 * Loads the leaderboard range and the player's standing for the day picked by the
 * optional dayOffset, and sends them back to the web app along with the Kronos time
 * and Pacific midnight in seconds.
 * @param content JSONObject passed from the web app
 */
fun FGWebAppInterface.onGetLeaderboard(content: JSONObject?) {
    // Both times are read before the coroutine launches, so the response reports the time the day
    // key was built from, not the time the fetch finished.
    val currentNtpTimeMs = mActivity.kronosClock.currentNtpTimeMs
    if (currentNtpTimeMs == null) {
        mActivity.rollbar.log(
            "functions:getLeaderboard - Kronos time is not available",
            Level.ERROR
        )
        sendMsg(
            "functions:getLeaderboard",
            responseDataObj = ErrorResponse("Kronos time is not available")
        )
        return
    }
    val currentMidnightNtpTimeMs = mActivity.kronosClock.getMidnightNtpTimeMs()
    if (currentMidnightNtpTimeMs == null) {
        mActivity.rollbar.log(
            "functions:getLeaderboard - Pacific midnight time is not available",
            Level.ERROR
        )
        sendMsg(
            "functions:getLeaderboard",
            responseDataObj = ErrorResponse("Pacific midnight time is not available")
        )
        return
    }

    // The run block logs and replies, then returns from onGetLeaderboard itself, because a return
    // inside an inline lambda is non-local.
    val player = mActivity.player ?: run {
        mActivity.rollbar.log(
            "functions:getLeaderboard - Player instance is not set.",
            Level.ERROR
        )
        sendMsg("functions:getLeaderboard", responseDataObj = ErrorResponse("Player instance is not set."))
        return
    }

    // A missing key or a non-integer value makes getInt throw, which gives 0. A null content gives
    // null, which the elvis also turns into 0, so bad input falls back to the current day instead
    // of failing.
    val dayOffset = try {
        content?.getInt("dayOffset")
    } catch (_: Exception) {
        0
    } ?: 0
    // Offset in whole days, in milliseconds
    val dayOffsetMs = dayOffset.toLong() * 86400000
    // Unlike dayOffset, a missing or invalid paging field stays null and is passed on as null.
    val limit = try { content?.getInt("limit") } catch (_: Exception) { null }
    val afterScore = try { content?.getInt("afterScore") } catch (_: Exception) { null }
    val afterUsername = try { content?.getString("afterUsername") } catch (_: Exception) { null }

    // For example, dayOffset -1 gives -86400000 ms, so the key is computed for exactly 24 hours
    // before the current NTP time.
    val leaderboard = Leaderboard(
        Leaderboard.dateKeyForUnixtime(currentNtpTimeMs + dayOffsetMs)
    )
    // The handler receives any exception thrown inside the launched block. It logs the throwable
    // itself and sends an error whose text includes err's toString.
    GlobalScope.launch(CoroutineExceptionHandler { _, err ->
        val errorMsg = "Could not retrieve leaderboard $err"
        mActivity.rollbar.log(err, Level.ERROR)
        sendMsg(
            "functions:getLeaderboard",
            responseDataObj = ErrorResponse(errorMsg)
        )
    }) {
        // The Int paging values are widened to Long, and nulls stay null.
        val (rangeUsers, posInfo) = leaderboard.getRangeAndStanding(
            player,
            limit = limit?.toLong(),
            afterScore = afterScore?.toLong(),
            afterUsername = afterUsername
        )
        // Integer division truncates milliseconds to whole seconds, for example 12345678 becomes
        // 12345.
        val response = LeaderboardResponse(
            rangeUsers,
            posInfo,
            currentNtpTimeMs / 1000,
            currentMidnightNtpTimeMs / 1000
        )
        // The success reply uses the same function name as the error replies, so the web app
        // receives either one under that name.
        sendMsg("functions:getLeaderboard", ResponseData(response))
    }
}

/**
 * Web app function: getBigHits
 *
 * Loads the big hits range and the player's standing for the day picked by the
 * optional dayOffset, and sends them back to the web app along with the Kronos time
 * and Pacific midnight in seconds.
 * @param content JSONObject passed from the web app
 */
fun FGWebAppInterface.onGetBigHits(content: JSONObject?) {
    // The checks, their order and the error texts match onGetLeaderboard, with getBigHits in the
    // log and reply names.
    val currentNtpTimeMs = mActivity.kronosClock.currentNtpTimeMs
    if (currentNtpTimeMs == null) {
        mActivity.rollbar.log(
            "functions:getBigHits - Kronos time is not available",
            Level.ERROR
        )
        sendMsg(
            "functions:getBigHits",
            responseDataObj = ErrorResponse("Kronos time is not available")
        )
        return
    }
    val currentMidnightNtpTimeMs = mActivity.kronosClock.getMidnightNtpTimeMs()
    if (currentMidnightNtpTimeMs == null) {
        mActivity.rollbar.log(
            "functions:getBigHits - Pacific midnight time is not available",
            Level.ERROR
        )
        sendMsg(
            "functions:getBigHits",
            responseDataObj = ErrorResponse("Pacific midnight time is not available")
        )
        return
    }

    val player = mActivity.player ?: run {
        mActivity.rollbar.log(
            "functions:getBigHits - Player instance is not set.",
            Level.ERROR
        )
        sendMsg("functions:getBigHits", responseDataObj = ErrorResponse("Player instance is not set."))
        return
    }

    // The same fallback applies: invalid or absent dayOffset means 0.
    val dayOffset = try {
        content?.getInt("dayOffset")
    } catch (_: Exception) {
        0
    } ?: 0
    // Offset in whole days, in milliseconds
    val dayOffsetMs = dayOffset.toLong() * 86400000
    val limit = try { content?.getInt("limit") } catch (_: Exception) { null }
    val afterScore = try { content?.getInt("afterScore") } catch (_: Exception) { null }
    val afterUsername = try { content?.getString("afterUsername") } catch (_: Exception) { null }

    // The key comes from BigHit's own dateKeyForUnixtime, not Leaderboard's.
    val bigHit = BigHit(
        BigHit.dateKeyForUnixtime(currentNtpTimeMs + dayOffsetMs)
    )
    // Failures in the fetch are logged and replied to as in onGetLeaderboard, with a big hits
    // message.
    GlobalScope.launch(CoroutineExceptionHandler { _, err ->
        val errorMsg = "Could not retrieve big hits $err"
        mActivity.rollbar.log(err, Level.ERROR)
        sendMsg(
            "functions:getBigHits",
            responseDataObj = ErrorResponse(errorMsg)
        )
    }) {
        val (rangeUsers, posInfo) = bigHit.getRangeAndStanding(
            player,
            limit = limit?.toLong(),
            afterScore = afterScore?.toLong(),
            afterUsername = afterUsername
        )
        // Both times are converted from milliseconds to seconds by truncating division.
        val response = BigHitsResponse(
            rangeUsers,
            posInfo,
            currentNtpTimeMs / 1000,
            currentMidnightNtpTimeMs / 1000
        )
        // The success reply goes out under the same name as this function's error replies.
        sendMsg("functions:getBigHits", ResponseData(response))
    }
}
