/*
 * Saves a player at players/{player id}, merging so fields the stored document has but the written
 * object lacks are kept.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun createPlayerAttempt(player: Player): Boolean {
    Firebase.firestore
        .collection("players")
        .document(player.id)
        .set(player, SetOptions.merge())
        .await()

    return true
}
