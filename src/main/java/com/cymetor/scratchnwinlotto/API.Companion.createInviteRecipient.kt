package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Invite
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun createInviteRecipient(invite: Invite, player: DocumentReference): Boolean {
    // Unlike gift claims, "p" holds the player's id string rather than the reference; each call
    // adds another recipient.
    Firebase.firestore
        .collection("invites")
        .document(invite.id)
        .collection("recipients")
        .add(
            mapOf(
                "p" to player.id,
                "ct" to Timestamp.now(),
            ))
        .await()

    return true
}
