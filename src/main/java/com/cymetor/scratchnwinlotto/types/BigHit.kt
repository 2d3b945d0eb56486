/*
 * Models a big-hits Firestore document and its Score entries, which are stored under short field
 * names. getRangeAndStanding fetches a page of scores and the player's standing through API.
 * dateKeyForUnixtime turns a timestamp into a yyyyMMdd day key.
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

data class BigHit(@DocumentId var id: String = "") {

    /**
     * Defaults on every field give Firestore a no-argument constructor, and Gson and Firestore use
     * the same short keys.
     */
    data class Score(
        @DocumentId var id: String = "",
        @field:SerializedName("un") @get:PropertyName("un") @set:PropertyName("un") var username: String? = null,
        @field:SerializedName("w") @get:PropertyName("w") @set:PropertyName("w") var winnings: Long? = null,
        @field:SerializedName("mlt") @get:PropertyName("mlt") @set:PropertyName("mlt") var multiplier: Long? = null,
        @field:SerializedName("pic") @get:PropertyName("pic") @set:PropertyName("pic") var photo: String? = null,
        @field:SerializedName("tn") @get:PropertyName("tn") @set:PropertyName("tn") var ticketName: String? = null,
        @field:SerializedName("rnk") @get:PropertyName("rnk") @set:PropertyName("rnk") var rank: Long? = null,
        @field:SerializedName("ut") @get:PropertyName("ut") @set:PropertyName("ut") var updatedAt: Date = Date(),
    ) {
        companion object {
            const val PATH = "scores"
        }
    }

    /**
     * The two API calls run one after the other, and a null standing is returned unchanged.
     */
    suspend fun getRangeAndStanding(
        player: Player,
        limit: Long?,
        afterScore: Long?,
        afterUsername: String?
    ): Pair<List<Score>, Score?> {
        val range = API.getBigHitsRange(id, limit, afterScore, afterUsername)
        val standing = API.getBigHitsStanding(player, id)
        return Pair(range, standing)
    }

    companion object {
        const val PATH = "big_hits"

        fun dateKeyForUnixtime(unixtime: Long): String {
            val sdf = SimpleDateFormat("yyyyMMdd", Locale.US)
            // Fixed UTC-7 offset, no daylight saving adjustment
            sdf.timeZone = SimpleTimeZone(1000 * -60 * 60 * 7, "PST")
            // format reads the Long as epoch milliseconds, so 0 gives 19691231, because midnight
            // UTC is still the previous day at UTC-7.
            return sdf.format(unixtime)
        }
    }
}
