/*
 * Models a gift and the claims made on it as Firestore documents. Short stored keys are mapped by
 * PropertyName on getter and setter for Firestore and by SerializedName for Gson, so both use the
 * same names. Every property has a default, which gives each class the no-argument constructor
 * Firestore needs to read a document back.
 */
package com.cymetor.scratchnwinlotto.types

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName
import java.util.Date

data class Gift(
    @DocumentId
    var id: String = "",
    @get:PropertyName("t")
    @set:PropertyName("t")
    @SerializedName("t")
    var type: String = "",
    @get:PropertyName("q")
    @set:PropertyName("q")
    @SerializedName("q")
    var quantity: Int = 0,
    @get:PropertyName("sdr")
    @set:PropertyName("sdr")
    @SerializedName("sdr")
    var sender: DocumentReference? = null,
    @get:PropertyName("et")
    @set:PropertyName("et")
    @SerializedName("et")
    var expireAt: Date? = null,
    @get:PropertyName("ct")
    @set:PropertyName("ct")
    @SerializedName("ct")
    var createdAt: Date = Date(),
) {
    companion object {
        /**
         * Collection name for gift documents.
         */
        const val PATH = "gifts"
    }

    /**
     * A player's claim; createdAt defaults to the moment this object is built.
     */
    data class Claim(
        @DocumentId
        var id: String = "",
        @get:PropertyName("p")
        @set:PropertyName("p")
        @SerializedName("p")
        var player: DocumentReference? = null,
        @get:PropertyName("ct")
        @set:PropertyName("ct")
        @SerializedName("ct")
        var createdAt: Date = Date(),
    ) {
        companion object {
            /**
             * Collection name for claim documents.
             */
            const val PATH = "claims"
        }
    }

}
