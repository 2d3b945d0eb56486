package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun postLeaderboardWinningsAttempt(
    dateId: String,
    player: Player,
    winnings: Long
): Boolean {
    Firebase.firestore.collection("leaderboards")
        .document(dateId)
        .collection("scores")
        .document(player.id)
        .set(
            mapOf(
                "un" to player.username,
                "w" to FieldValue.increment(winnings),
                "pic" to player.photo,
                "ut" to Timestamp.now()
            ),
            SetOptions.merge()
        )
        .await()
    return true
}
