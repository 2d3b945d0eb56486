package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.BigHit
import com.cymetor.scratchnwinlotto.types.Gift
import com.cymetor.scratchnwinlotto.types.Invite
import com.cymetor.scratchnwinlotto.types.Leaderboard
import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

class API {
    companion object {
        /**
         * await rethrows any Firestore failure to the caller.
         */
        suspend fun getBigHitsStanding(dateId: String, player: Player): BigHit.Score? {
            val result = Firebase.firestore
                .collection("big_hits")
                .document(dateId)
                .collection("scores")
                .document(player.id)
                .get()
                .await()

            // A missing score document converts to null, meaning the player has no standing that
            // day.
            return result.toObject(BigHit.Score::class.java)
        }

        suspend fun getGift(id: String): Gift {
            val result = Firebase.firestore
                .collection("gifts")
                .document(id)
                .get()
                .await()

            // A missing document converts to null and is raised as an error here, unlike the
            // standing lookups.
            val gift = result.toObject(Gift::class.java) ?: throw Exception("Could not convert result to gift")
            return gift
        }

        suspend fun getGiftClaim(giftId: String, playerId: String): Gift.Claim? {
            val results = Firebase.firestore
                .collection("gifts")
                .document(giftId)
                .collection("claims")
                .whereEqualTo("p",
                    Firebase.firestore
                        .collection("players")
                        .document(playerId)
                )
                .get()
                .await()

            return if (results.isEmpty) // if none found
                null
            else
                results.documents.first().toObject(Gift.Claim::class.java)
        }

        suspend fun getInvite(id: String): Invite {
            val result = Firebase.firestore
                .collection("invites")
                .document(id)
                .get()
                .await()

            val invite = result.toObject(Invite::class.java) ?: throw Exception("Could not convert result to invite")
            return invite
        }

        suspend fun getInviteRecipient(recipientID: String): Invite.Recipient? {
            val results = Firebase.firestore
                .collectionGroup("recipients")
                .whereEqualTo("p",
                    Firebase.firestore
                        .collection("players")
                        .document(recipientID)
                )
                .get()
                .await()

            return if (results.isEmpty) // if none found
                null
            else
                results.documents.first().toObject(Invite.Recipient::class.java)
        }

        suspend fun getLeaderboardRange(dateId: String, limit: Long?, afterScore: Long?, afterUsername: String?): List<Leaderboard.Score> {
            val query = Firebase.firestore
                .collection("leaderboards")
                .document(dateId)
                .collection("scores")
                .orderBy("w", Query.Direction.DESCENDING)
                .orderBy("un")
                .limit(limit?:20)

            // Cursor values must follow the orderBy fields in order, score then username, so ties
            // on score resume at the right name; if either value is missing, the first page is
            // fetched.
            val docs = (if (afterScore != null && afterUsername != null)
                query.startAfter(afterScore, afterUsername)
            else
                query)
                .get()
                .await()
                .documents

            return docs.mapNotNull { it.toObject(Leaderboard.Score::class.java) }
        }

        suspend fun getLeaderboardStanding(dateId: String, player: Player): Leaderboard.Score? {
            val result = Firebase.firestore
                .collection("leaderboards")
                .document(dateId)
                .collection("scores")
                .document(player.id)
                .get()
                .await()

            val standing = result.toObject(Leaderboard.Score::class.java)
            return standing
        }

        suspend fun getPlayer(id: String): Player {
            val result = Firebase.firestore
                .collection("players")
                .document(id)
                .get()
                .await()

            val player = result.toObject(Player::class.java) ?: throw Exception("Could not convert result to player")
            return player
        }
    }
}
