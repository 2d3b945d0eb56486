/*
 * Saves a mission's progress into the player's missions subcollection.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

/**
 * Merges count, state and position with a fresh ut timestamp, leaving any other stored fields of
 * the mission as they are; a failed write throws rather than returning false.
 */
internal suspend fun updatePlayerMissionAttempt(player: Player, mission: Player.Mission): Boolean {
    Firebase.firestore.collection("players")
        .document(player.id)
        .collection("missions")
        .document(mission.id)
        .set(
            mapOf(
                "cnt" to mission.count,
                "s" to mission.state,
                "pos" to mission.position,
                "ut" to Timestamp.now()
            ),
            SetOptions.merge()
        ).await()
    return true
}

/**
 * Passes only the mission payload from UpdateMission on to API.updatePlayerMission.
 */
internal suspend fun updatePlayerMission(player: Player, mission: UpdateMission) {
    API.updatePlayerMission(player, mission.data)
}
