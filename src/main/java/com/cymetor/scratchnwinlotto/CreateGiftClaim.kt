/*
 * Records a player's claim on a gift as a new document in gifts/{gift id}/claims, holding the
 * player's reference and the current time.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Gift
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun createGiftClaimAttempt(gift: Gift, player: DocumentReference): Boolean {
    Firebase.firestore
        .collection("gifts")
        .document(gift.id)
        .collection("claims")
        .add(
            mapOf(
                "p" to player,
                "ct" to Timestamp.now(),
            ))
        .await()

    return true
}
