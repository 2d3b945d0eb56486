/*
 * Sends one big hit to the per-date Firestore score table and the Realtime Database feed
 * concurrently, reporting false when the table kept a higher score.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.BigHit
import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.Round
import com.cymetor.scratchnwinlotto.types.TicketConfig
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.Date

suspend fun postBigHitWinningsAttempt(
    dateId: String,
    player: Player,
    winnings: Long,
    multiplier: Long,
    ticketName: String,
    createdAt: Date
): Boolean {
    return coroutineScope {
        val postBigHitAsync = async {
            postBigHitTable(
                dateId = dateId,
                player = player,
                winnings = winnings,
                multiplier = multiplier,
                ticketName = ticketName,
                createdAt = createdAt
            )
        }

        // The feed write runs alongside the table write and is not cancelled by a false table
        // result, so the feed still gets the entry.
        val postBigHitFeedAsync = async {
            postBigHitFeed(
                player = player,
                ticketName = ticketName,
                winnings = winnings,
                createdAt = createdAt
            )
        }

        // coroutineScope still waits for the feed write before returning false; an exception in
        // either task cancels the other and is rethrown.
        if(!postBigHitAsync.await()) {
            return@coroutineScope false
        }

        postBigHitFeedAsync.await()
    }
}

/**
 * Records one ticket's winnings and its multiplier under the date key for now, tagged with the
 * ticket config name and kronosDate.
 */
internal suspend fun postBigHitWinnings(
    player: Player,
    ticket: Round.ClientTicket,
    multiplier: Int,
    now: Long,
    ticketConfig: TicketConfig,
    webAppInterface: FGWebAppInterface
) {
    // Int winnings and multiplier are widened to Long before reaching API.postBigHitWinnings.
    API.postBigHitWinnings(
        player,
        ticket.winnings.toLong(),
        multiplier.toLong(),
        BigHit.dateKeyForUnixtime(now),
        ticketConfig.name,
        webAppInterface.mActivity.kronosDate
    )
}
