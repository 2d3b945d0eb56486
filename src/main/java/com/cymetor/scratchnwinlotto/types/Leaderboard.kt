/*
 * Firestore model of a leaderboard whose only stored data is its document id. dateKeyForUnixtime
 * turns epoch milliseconds into a yyyyMMdd key at a fixed UTC-7 offset. Score is the per-player
 * row in the "scores" subcollection. getRangeAndStanding fetches a page of scores and then the
 * player's own score, and returns both as a pair.
 */
package com.cymetor.scratchnwinlotto.types

import com.cymetor.scratchnwinlotto.API
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone

data class Leaderboard(@DocumentId var id: String) {
    constructor() : this("")

    companion object {
        const val PATH = "leaderboards"

        // Each call creates a new formatter, so no SimpleDateFormat instance is shared, since the
        // class is not thread-safe. For example, unixtime 0 is 1969-12-31 17:00 at UTC-7, so it
        // yields "19691231".
        fun dateKeyForUnixtime(unixtime: Long): String {
            val simpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
            // Fixed UTC-7 offset, no daylight saving switch
            simpleDateFormat.timeZone = SimpleTimeZone(-7 * 60 * 60 * 1000, "PST")
            // format(Object) treats the boxed Long as milliseconds since the epoch.
            return simpleDateFormat.format(unixtime)
        }
    }

    data class Score(
        @DocumentId var id: String,
        @get:PropertyName("un") @set:PropertyName("un") @SerializedName(value = "un") var username: String,
        @get:PropertyName("w") @set:PropertyName("w") @SerializedName(value = "w") var winnings: Long,
        @get:PropertyName("pic") @set:PropertyName("pic") @SerializedName(value = "pic") var photo: String,
        @get:PropertyName("rnk") @set:PropertyName("rnk") @SerializedName(value = "rnk") var rank: Long,
        @get:PropertyName("ut") @set:PropertyName("ut") @SerializedName(value = "ut") var updatedAt: Date
    ) {
        /**
         * Firestore deserialization needs this no-argument constructor.
         */
        constructor() : this("", "", 0, "", 0, Date())

        companion object {
            const val PATH = "scores"
        }
    }

    suspend fun getRangeAndStanding(
        player: Player,
        limit: Long?,
        afterScore: Long?,
        afterUsername: String?
    ): Pair<List<Score>, Score?> {
        // limit and the after cursors go to the API unchanged, nulls included. The two suspend
        // calls run one after the other, not concurrently.
        val range = API.getLeaderboardRange(id, limit, afterScore, afterUsername)
        val standing = API.getLeaderboardStanding(player, id)
        return Pair(range, standing)
    }
}
