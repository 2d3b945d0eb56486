/*
 * Wraps Firebase Firestore reads and a Cloud Functions call in one API class whose companion
 * exposes suspend functions for players, leaderboards, big hits, missions, progress, rewards,
 * inbox, invites and gifts. Most public functions hand an *Attempt function to attempt, which
 * reruns it after an exception and lets only the final failure reach the caller. The read
 * functions defined here each make one Firestore request, suspend on it with await, and map the
 * snapshot with toObject. A missing document becomes null or an exception, depending on the
 * function. Leaderboard and big-hit ranges page with a cursor ordered by score, then username.
 */
package com.cymetor.scratchnwinlotto

import android.util.Log
import com.cymetor.scratchnwinlotto.types.BigHit
import com.cymetor.scratchnwinlotto.types.Gift
import com.cymetor.scratchnwinlotto.types.Invite
import com.cymetor.scratchnwinlotto.types.Leaderboard
import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.Ticket
import com.google.firebase.Firebase
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.firestore
import com.google.firebase.functions.functions
import java.util.Date
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

/**
 * Snw API impl
 */
class API {

    /**
     * Error type for this API; code stays empty unless a factory sets it, so callers can branch on
     * code rather than parse msg.
     */
    class APIError(
        val msg: String,
        val code: String = "",
    ): Exception(
        msg
    ){
        companion object {
            val snapshotNoData = APIError("Snapshot did not contain data")
            val snapshotInvalidData = APIError("Snapshot contained invalid data")
            val invalidCloudFunctionResponse = APIError("Cloud Functions response was invalid")
            /**
             * Puts the code in both the message and the code field, e.g.
             * usernameValidation("TAKEN") has msg "Username specified was not valid: TAKEN" and
             * code "TAKEN".
             */
            fun usernameValidation(code: String) =
                APIError("Username specified was not valid: $code", code)
        }
    }

    companion object {

        /**
         * Runs block up to tries times with no delay between runs. With tries = 3 the loop makes
         * calls for i = 0 and 1, logging and swallowing any Exception, then the third call sits
         * outside the try so its exception propagates. With tries of 1 or less the loop is empty
         * and block runs once, unguarded.
         */
        suspend fun<T> attempt(tries: Int = 3, block: suspend () -> T): T {
            for (i in 0 until tries - 1) {
                try {
                    return block()
                } catch (error: Exception) {
                    Log.e("SnW", "Attempt error $error")
                }
            }
            return block()
        }

        //
        // Player
        //

        suspend fun createPlayer(player: Player) = attempt { createPlayerAttempt(player) }
        suspend fun getPlayer(id: String) = attempt { getPlayerAttempt(id) }
        suspend fun updatePlayer(player: Player, fields: Map<String,Any>) = attempt { updatePlayerAttempt(player,fields) }
        /**
         * Returns true or throws, never false. The cheap local checks run first so the Firestore
         * query happens only for well-formed names. This is not wrapped in attempt, so a network
         * failure surfaces on the first try.
         */
        suspend fun validatePlayerUsername(username: String): Boolean {
            // Bounds are in UTF-16 chars: 3 to 20 inclusive are accepted.
            if (username.length < 3) throw APIError.usernameValidation("MIN_LENGTH")
            if (username.length > 20) throw APIError.usernameValidation("MAX_LENGTH")
            // Rejects anything other than ASCII letters, digits, underscore, hyphen or whitespace,
            // e.g. "ab!" passes both length checks but fails here with INVALID_CHAR.
            if ("[^a-zA-Z0-9_\\-\\s]".toRegex().containsMatchIn(username)) throw APIError.usernameValidation("INVALID_CHAR")
            // Matches on the "unl" field against the lowercased name, so "Bob" and "bob" collide;
            // limit(1) because only existence matters.
            val snapshot = Firebase.firestore.collection("players")
                .whereEqualTo("unl", username.lowercase())
                .limit(1)
                .get()
                .await()
            if (!snapshot.isEmpty) throw APIError.usernameValidation("TAKEN")
            return true
        }
        suspend fun updatePlayerProfile(data: Map<String,Any>) = attempt { updatePlayerProfileAttempt(data) }


        //
        // Ticket
        //
        suspend fun createTickets(tickets: List<Ticket>) = attempt { createTicketsAttempt(tickets) }
        /**
         * The attempt function takes dateId first, so arguments are reordered here.
         */
        suspend fun postLeaderboardWinnings(
            player: Player,
            winnings: Long,
            dateId: String
        ) = attempt {
            postLeaderboardWinningsAttempt(dateId, player, winnings)
        }
        suspend fun getLeaderboardRange(
            dateId: String,
            limit: Long?,
            afterScore: Long? = null,
            afterUsername: String? = null
        ) = attempt {
            getLeaderboardRangeAttempt(
                dateId,
                limit,
                afterScore,
                afterUsername
            )
        }
        suspend fun getLeaderboardStanding(
            player: Player,
            dateId: String
        ) = attempt {
            getLeaderboardStandingAttempt(dateId, player)
        }
        /**
         * Uses coroutineScope instead of attempt, so this post runs once with no retry and any
         * exception goes straight to the caller.
         */
        suspend fun postBigHitWinnings(
            player: Player,
            winnings: Long,
            multiplier: Long,
            dateId: String,
            ticketName: String,
            createdAt: Date
        ) = coroutineScope {
            postBigHitWinningsAttempt(dateId, player, winnings, multiplier, ticketName, createdAt)
        }
        suspend fun getBigHitsRange(
            dateId: String,
            limit: Long?,
            afterScore: Long? = null,
            afterUsername: String? = null
            ) = attempt {
            getBigHitsRangeAttempt(
                dateId,
                limit,
                afterScore,
                afterUsername
            )
        }

        suspend fun getBigHitsStanding(
            player: Player,
            dateId: String
        ) = attempt {
            getBigHitsStandingAttempt(dateId, player)
        }
        suspend fun updatePlayerHistory(
            player: Player,
            startWindowDate: Date,
            startWindowMinute: Int,
            segment: String
        ) = attempt {
            updatePlayerHistoryAttempt(startWindowDate, player,startWindowMinute,segment)
        }

        //
        // Player's Missions
        //
        suspend fun getPlayerMissions(player: Player) = attempt {
            getPlayerMissionsAttempt(player)
        }
        suspend fun getPlayerAdMission(player: Player) = attempt {
            getPlayerAdMissionAttempt(player)
        }
        suspend fun addPlayerMission(player: Player, mission: Player.Mission) = attempt {
            addPlayerMissionAttempt(mission, player)
        }
        suspend fun updatePlayerMission(player: Player, mission: Player.Mission) = attempt {
            updatePlayerMissionAttempt(player,mission)
        }

        //
        // Player Progress
        //
        suspend fun getPlayerProgress(player: Player) = attempt {
            getPlayerProgressAttempt(player)
        }
        suspend fun updatePlayerProgress(player: Player, progressID: String, key: String, value: List<Int?>) = attempt {
            updatePlayerProgressAttempt(player,progressID,key,value)
        }
        suspend fun setPlayerProgress(player: Player, progressID: String, data: Map<String,Any>) = attempt {
            setPlayerProgressAttempt(player,progressID,data)
        }


        //
        // Player Rewards
        //
        suspend fun getPlayerRewards(player: Player): List<Player.Reward> = attempt {
            getPlayerRewardsAttempt(player)
        }!!
        suspend fun updatePlayerReward(player: Player, reward: Player.Reward) = attempt {
            updatePlayerRewardAttempt(player,reward)
        }

        //
        // Player AuthDevices
        //
        suspend fun getPlayerAuth(player: Player) = attempt {
            getPlayerAuthAttempt(player)
        }
        suspend fun addPlayerAuth(player: Player, auth: Player.Auth) = attempt {
            addPlayerAuthAttempt(auth,player)
        }
        suspend fun removePlayerAuth(player: Player, authID: String) = attempt {
            removePlayerAuthAttempt(player,authID)
        }


        //
        // Player Inbox
        //

        suspend fun getPlayerInbox(player: Player, unreadOnly:Boolean = true) = attempt {
            getPlayerInboxAttempt(player,unreadOnly)
        }

        suspend fun getPlayerInboxMessage(player: Player, inboxID: String) = attempt {
            getPlayerInboxMessageAttempt(player,inboxID)
        }

        suspend fun updatePlayerInboxMessage(player: Player, inboxID: String, data: Map<String, Any>) = attempt {
            updatePlayerInboxMessageAttempt(player,inboxID,data)
        }


        //
        // Invite
        //
        suspend fun createInvite(invite: Invite) = attempt { createInviteAttempt(invite) }
        suspend fun getInvite(id: String) = attempt { getInviteAttempt(id) }
        suspend fun getInviteRecipient(recipientID: String) = attempt { getInviteRecipientAttempt(recipientID) }
        suspend fun createInviteRecipient(invite: Invite, player: DocumentReference) = attempt { createInviteRecipientAttempt(invite,player) }

        //
        // Gift
        //
        suspend fun getGift(id: String) = attempt { getGiftAttempt(id) }
        suspend fun getGiftClaim(giftId: String, playerId: String) = attempt { getGiftClaimAttempt(giftId,playerId) }
        suspend fun createGiftClaim(gift: Gift, player: DocumentReference) = attempt { createGiftClaimAttempt(gift,player) }

        //
        // Cloud Functions
        //
        suspend fun resetAccount(): Boolean {
            // Calls the "resetAccount" callable with no arguments and no retry. The response data
            // must be a map with a Boolean "success"; any other shape throws a plain Exception.
            // The returned value may be false.
            return Firebase.functions
                .getHttpsCallable("resetAccount")
                .call()
                .await()
                .data.let { data ->
                    val map = data as? Map<*, *> ?: throw Exception("Could not parse response")
                    map["success"] as? Boolean
                        ?: throw Exception("Response data did not contain `success` value")
                }
        }

        /**
         * Reads big_hits/{dateId}/scores/{player.id}; toObject yields null when the document does
         * not exist, meaning the player has no big hit for that date.
         */
        suspend fun getBigHitsStandingAttempt(dateId: String, player: Player): BigHit.Score? {
            val result = Firebase.firestore
                .collection("big_hits")
                .document(dateId)
                .collection("scores")
                .document(player.id)
                .get()
                .await()

            return result.toObject(BigHit.Score::class.java)
        }

        /**
         * A missing gift throws instead of returning null, so attempt retries it before the error
         * reaches the caller.
         */
        suspend fun getGiftAttempt(id: String): Gift {
            val result = Firebase.firestore
                .collection("gifts")
                .document(id)
                .get()
                .await()

            return result.toObject(Gift::class.java) ?: throw Exception("Could not convert result to gift")
        }

        /**
         * Claims are matched on field "p" holding a DocumentReference to players/{playerId}, not
         * the plain id string. If several claims match, only the first is returned.
         */
        suspend fun getGiftClaimAttempt(giftId: String, playerId: String): Gift.Claim? {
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

        suspend fun getInviteAttempt(id: String): Invite {
            val result = Firebase.firestore
                .collection("invites")
                .document(id)
                .get()
                .await()

            return result.toObject(Invite::class.java) ?: throw Exception("Could not convert result to invite")
        }

        /**
         * collectionGroup searches every "recipients" subcollection under any invite, so the match
         * is found without knowing the invite id. Only the first match is returned.
         */
        suspend fun getInviteRecipientAttempt(recipientID: String): Invite.Recipient? {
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

        /**
         * Sorts by score "w" descending, breaking ties by username "un" ascending; page size
         * defaults to 20 when limit is null.
         */
        suspend fun getLeaderboardRangeAttempt(dateId: String, limit: Long?, afterScore: Long?, afterUsername: String?): List<Leaderboard.Score> {
            val query = Firebase.firestore
                .collection("leaderboards")
                .document(dateId)
                .collection("scores")
                .orderBy("w", Query.Direction.DESCENDING)
                .orderBy("un")
                .limit(limit?:20)

            // The cursor applies only when both afterScore and afterUsername are given, in the
            // same order as the orderBy calls. For example, a last row of w = 500, un = "amy"
            // starts the next page after that pair. If either value is null, the query restarts
            // from the top.
            val docs = (if (afterScore != null && afterUsername != null)
                query.startAfter(afterScore, afterUsername)
            else
                query)
                .get()
                .await()
                .documents

            // mapNotNull keeps the result a non-null list of converted scores.
            return docs.mapNotNull { it.toObject(Leaderboard.Score::class.java) }
        }

        /**
         * Reads the player's own entry by document id, so rank is not computed here; null means no
         * entry for dateId.
         */
        suspend fun getLeaderboardStandingAttempt(dateId: String, player: Player): Leaderboard.Score? {
            val result = Firebase.firestore
                .collection("leaderboards")
                .document(dateId)
                .collection("scores")
                .document(player.id)
                .get()
                .await()

            return result.toObject(Leaderboard.Score::class.java)
        }

        /**
         * A missing player document throws rather than returning null, and attempt retries that as
         * a failure.
         */
        suspend fun getPlayerAttempt(id: String): Player {
            val result = Firebase.firestore
                .collection("players")
                .document(id)
                .get()
                .await()

            return result.toObject(Player::class.java) ?: throw Exception("Could not convert result to player")
        }
    }
}
