/*
 * Holds one big-hit feed entry. Each property maps to the same short field name in both Gson JSON
 * and Firebase Realtime Database, so both formats use one layout.
 */
package com.cymetor.scratchnwinlotto.types

import com.google.firebase.database.Exclude
import com.google.firebase.database.PropertyName
import com.google.gson.annotations.SerializedName

data class BigHitFeed(
    @SerializedName("p") @get:PropertyName("p") @set:PropertyName("p") var playerId: String? = null,
    @SerializedName("un") @get:PropertyName("un") @set:PropertyName("un") var username: String? = null,
    @SerializedName("pic") @get:PropertyName("pic") @set:PropertyName("pic") var photo: String? = null,
    @SerializedName("tn") @get:PropertyName("tn") @set:PropertyName("tn") var ticketName: String? = null,
    @SerializedName("w") @get:PropertyName("w") @set:PropertyName("w") var winnings: Long? = null,
    @SerializedName("ct") @get:PropertyName("ct") @set:PropertyName("ct") var createdAt: Double? = null
) {

    /**
     * The excluded getter and setter keep this out of Firebase reads and writes, but Gson still
     * serializes it under "key".
     */
    @SerializedName("key")
    @get:Exclude
    @set:Exclude
    var key: String? = null

    companion object {

        /**
         * Path string for these feed entries.
         */
        const val PATH = "bigHitFeed"
    }
}
