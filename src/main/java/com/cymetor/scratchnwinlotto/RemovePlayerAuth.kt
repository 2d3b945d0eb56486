/*
 * Marks one auth link of a player as unlinked by merging lnk false into its Firestore document.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun removePlayerAuthAttempt(
    player: Player,
    authID: String
): Boolean {
    // Merge keeps other fields and creates a missing document; a failure throws rather than
    // returning false.
    Firebase.firestore.collection("players")
        .document(player.id)
        .collection("auth")
        .document(authID)
        .set(
            mapOf(
                "lnk" to false
            ),
            SetOptions.merge()
        )
        .await()
    return true
}
