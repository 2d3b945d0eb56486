/*
 * Stores a player's sign-in record at players/{player id}/auth/{auth id}, merged into any existing
 * document.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun addPlayerAuthAttempt(auth: Player.Auth, player: Player): Boolean {
    Firebase.firestore
        .collection("players")
        .document(player.id)
        .collection("auth")
        .document(auth.id)
        .set(mutableMapOf<String, Any>(
            "uid" to auth.uid,
            "lnk" to auth.linked,
        ).apply {
            // Null optional fields are left out of the map, so the merge keeps whatever value the
            // stored document already had.
            auth.displayName?.let { this["dn"] = it }
            auth.photoURL?.let { this["pic"] = it }
            auth.email?.let { this["eml"] = it }
            auth.phoneNumber?.let { this["phn"] = it }
        }, SetOptions.merge())
        .await()

    // A failed write throws from await, so true means the write completed.
    return true
}
