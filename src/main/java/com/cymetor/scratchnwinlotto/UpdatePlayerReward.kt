/*
 * Saves a reward's counters and its creation time into the player's rewards subcollection, merged
 * into any existing fields.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

internal suspend fun updatePlayerRewardAttempt(player: Player, reward: Player.Reward): Boolean {
    Firebase.firestore
        .collection("players")
        .document(player.id)
        .collection("rewards")
        .document(reward.id)
        .set(
            mapOf(
                "cnt" to reward.count,
                "cpl" to reward.completions,
                "alw" to reward.allowance,
                "ct" to Timestamp(reward.createdAt),
                "ut" to Timestamp.now()
            ),
            SetOptions.merge()
        ).await()
    return true
}
