/*
 * Sends one map of player changes to API.updatePlayer after a round of ticket play. Coins, gems,
 * xp and play count are written as given. Cost, winnings, autoplay count and free tickets change
 * through Firestore increments applied to the stored values.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import kotlin.math.max

internal suspend fun updatePlayerStats(
    playerCoins: Int,
    playerGems: Int,
    playerXp: Int,
    totalCost: Int,
    totalWinnings: Int,
    player: Player,
    ticketKey: String,
    ticketPlayCount: Int,
    isAutoplay: Boolean,
    freeTickets: Int,
    quantity: Int,
) {
    API.updatePlayer(player, buildMap {
        put("c", playerCoins)
        put("g", playerGems)
        put("xp", playerXp)
        put("b", FieldValue.increment(totalCost.toLong()))
        put("w", FieldValue.increment(totalWinnings.toLong()))
        put("ftu", player.isFirstTimeUser)
        put("tpc.${ticketKey}", ticketPlayCount)
        put("ut", Timestamp.now())

        if (isAutoplay) {
            put("apc", FieldValue.increment(1L))
        }

        if (freeTickets > 0) {
            // Free tickets left after this round, expressed as a negative delta
            val unusedFreeTickets = max(0, freeTickets - quantity)
            // The delta equals the free tickets used, at most freeTickets: 3 free and 5 bought
            // gives -3; 5 free and 2 bought gives -2.
            put(
                "frt.${ticketKey}",
                FieldValue.increment((unusedFreeTickets - freeTickets).toLong())
            )
        }
    })
}
