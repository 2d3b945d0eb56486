/*
 * Reads one page of a day's big-hit scores, ordered by w descending and then un, and resumes after
 * a given score and username.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.BigHit
import com.google.firebase.Firebase
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun getBigHitsRangeAttempt(
    dateId: String,
    limit: Long?,
    afterScore: Long?,
    afterUsername: String?,
): List<BigHit.Score> {
    return Firebase.firestore
        .collection("big_hits")
        .document(dateId)
        .collection("scores")
        .orderBy("w", Query.Direction.DESCENDING)
        .orderBy("un")
        .run {
            // With no limit given, a page holds at most 20 scores.
            limit(limit ?: 20)
                .run {
                    // Both cursor values are needed, matching the two orderBy fields; if either is
                    // null the page starts from the top.
                    if (afterScore != null && afterUsername != null)
                        startAfter(afterScore, afterUsername)
                    else
                        this
                }
        }
        .get()
        .await()
        .documents
        .mapNotNull { it.toObject(BigHit.Score::class.java) }
}
