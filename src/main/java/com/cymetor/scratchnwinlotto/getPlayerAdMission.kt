package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

/**
 * Retrieves the player's current in-progress ad mission from Firestore.
 *
 * This function queries the Firestore database to find an active mission
 * associated with ad watching that's currently in progress for the specified player.
 *
 * @param player The player for whom to find the current ad mission
 * @return The ad mission if found, null otherwise
 *
 * @see Player.Mission
 */
suspend fun getPlayerAdMissionAttempt(player: Player): Player.Mission? {
    // The "s" field must hold the raw state value, not the enum name, for this match to work.
    val query = Firebase.firestore.collection("players").document(player.id)
        .collection("missions").whereEqualTo("ad", true)
        .whereEqualTo("s", Player.Mission.MissionState.IN_PROGRESS.value).get().await()

    // No match gives null; with several matches only the first one returned is used.
    return query.firstOrNull()?.toObject(Player.Mission::class.java)
}
