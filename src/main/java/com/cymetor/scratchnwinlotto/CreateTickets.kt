/*
 * Writes all given tickets in one batch, each under a new generated id in tickets, so they are
 * stored together or not at all.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Ticket
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore

import kotlinx.coroutines.tasks.await

suspend fun createTicketsAttempt(tickets: List<Ticket>): Boolean {
    Firebase.firestore
        .run {
            batch().apply {
                tickets.forEach { set(collection("tickets").document(), it) }
            }.commit().await()
        }

    return true
}
