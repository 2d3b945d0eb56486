/*
 * Keeps each player's highest big-hit score per date in Firestore, using a transaction so reading
 * the stored score and replacing it happen atomically; the result says whether it was written.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.BigHit
import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await
import java.util.Date

suspend fun postBigHitTable(
    dateId: String,
    player: Player,
    winnings: Long,
    multiplier: Long,
    ticketName: String,
    createdAt: Date
): Boolean {
    val playerScore = Firebase.firestore.collection("big_hits")
        .document(dateId)
        .collection("scores")
        .document(player.id)

    // Firestore may rerun this block on contention. A missing document reads as 0 winnings; old
    // 500 against new 300 returns false, while a tie of 300 overwrites.
    return Firebase.firestore.runTransaction {
            val oldScore = it.get(playerScore).toObject(BigHit.Score::class.java)
            val oldWinnings = oldScore?.winnings ?: 0L

            // Keep the stored score when it is already higher
            if (oldWinnings > winnings)
                return@runTransaction false

            // rank is copied from the old score, or null if none existed.
            it.set(
                playerScore, BigHit.Score(
                    id = player.id,
                    username = player.username,
                    winnings = winnings,
                    multiplier = multiplier,
                    photo = player.photo,
                    ticketName = ticketName,
                    rank = oldScore?.rank,
                    updatedAt = createdAt
                )
            )
            true
        }
        .await()
}
