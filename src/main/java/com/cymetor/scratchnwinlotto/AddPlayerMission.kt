/*
 * Writes a player's mission straight to the player's missions subcollection in Firestore, or hands
 * a mission to API to add.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun addPlayerMissionAttempt(mission: Player.Mission, player: Player): Boolean {
    Firebase.firestore
        .collection("players")
        .document(player.id)
        .collection("missions")
        .document(mission.id)
        .set(mutableMapOf<String, Any>(
            "cnt" to mission.count,
            "s" to mission.state,
            "pos" to mission.position,
            "ct" to Timestamp(mission.createdAt),
            "ut" to Timestamp(mission.updatedAt),
        ).apply {
            // The ad field is written only when ad is true; null or false leaves it out.
            mission.ad?.let { if (it) this["ad"] = true }
        })
        .await()

    // If the write fails, await throws, so false is never returned.
    return true
}

internal suspend fun addPlayerMission(player: Player, mission: Player.Mission) {
    API.addPlayerMission(player, mission)
}
