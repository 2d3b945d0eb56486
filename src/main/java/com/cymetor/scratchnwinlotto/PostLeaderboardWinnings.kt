/*
 * Adds winnings to a player's running total on the per-date Firestore leaderboard, using a merge
 * write so other stored fields survive.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Leaderboard
import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun postLeaderboardWinningsAttempt(
    dateId: String,
    player: Player,
    winnings: Long
): Boolean {
    // FieldValue.increment accumulates across calls: a stored w of 100 plus 50 becomes 150, and a
    // missing document starts at 50. un and pic are overwritten each time, and ut takes the device
    // clock, not dateId.
    Firebase.firestore.collection("leaderboards")
        .document(dateId)
        .collection("scores")
        .document(player.id)
        .set(
            mapOf(
                "un" to player.username,
                "w" to FieldValue.increment(winnings),
                "pic" to player.photo,
                "ut" to Timestamp.now()
            ),
            SetOptions.merge()
        )
        .await()
    return true
}

/**
 * Winnings are widened to Long and filed under the date key derived from now.
 */
internal suspend fun postLeaderboardWinnings(player: Player, totalWinnings: Int, now: Long) {
    API.postLeaderboardWinnings(
        player,
        totalWinnings.toLong(),
        Leaderboard.dateKeyForUnixtime(now)
    )
}
