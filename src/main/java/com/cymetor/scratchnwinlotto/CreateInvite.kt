/*
 * Saves an invite under a new generated id in invites and returns its reference once the write has
 * completed.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Invite
import com.google.firebase.Firebase
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun createInviteAttempt(invite: Invite): DocumentReference {
    return Firebase.firestore
        .collection("invites")
        .document()
        .apply {
            set(invite).await()
        }
}
