package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Invite
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun createInviteRecipientAttempt(invite: Invite, player: DocumentReference): Boolean {
    // As in gift claims, "p" holds the player's reference, which getInviteRecipient matches; each
    // call adds another recipient.
    Firebase.firestore
        .collection("invites")
        .document(invite.id)
        .collection("recipients")
        .add(
            mapOf(
                "p" to player,
                "ct" to Timestamp.now(),
            ))
        .await()

    return true
}
