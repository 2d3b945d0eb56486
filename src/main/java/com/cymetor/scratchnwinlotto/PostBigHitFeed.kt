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
    Firebase.database.reference
        .child("bigHitFeed")
        .push()
        .setValue(
            BigHitFeed(
                id = player.id,
                un = player.username,
                pic = player.photo,
                tn = ticketName,
                w = winnings,
                timestamp = createdAt.time / 1000.0
            )
        )
        .await()
    return true
}
