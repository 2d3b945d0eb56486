/*
 * Appends one big-win entry under a fresh push key in the Realtime Database bigHitFeed list,
 * carrying the player's id, name and photo.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.BigHitFeed
import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.database.database
import kotlinx.coroutines.tasks.await
import java.util.Date

suspend fun postBigHitFeed(
    player: Player,
    ticketName: String,
    winnings: Long,
    createdAt: Date
): Boolean {
    // createdAt is stored in seconds as a Double, so 1500 ms becomes 1.5.
    Firebase.database.reference
        .child("bigHitFeed")
        .push()
        .setValue(
            BigHitFeed(
                playerId = player.id,
                username = player.username,
                photo = player.photo,
                ticketName = ticketName,
                winnings = winnings,
                createdAt = createdAt.time / 1000.0
            )
        )
        .await()
    return true
}
