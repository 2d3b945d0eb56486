package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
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

        val postBigHitFeedAsync = async {
            postBigHitFeed(
                player = player,
                ticketName = ticketName,
                winnings = winnings,
                createdAt = createdAt
            )
        }

        if(!postBigHitAsync.await()) {
            return@coroutineScope false
        }

        postBigHitFeedAsync.await()
    }
}
