/*
 * Firestore and Gson model of an invite document, stored under short field names (sdr, cnt, ct)
 * and kept in the collection named by PATH. Recipient describes one entry in a subcollection named
 * by Recipient.PATH. The recipients list is marked as excluded, so Firestore neither reads nor
 * writes it with the invite.
 */
package com.cymetor.scratchnwinlotto.types

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName
import java.util.Date

data class Invite(
    @DocumentId var id: String,
    @get:PropertyName("sdr") @set:PropertyName("sdr") @SerializedName("sdr") var sender: DocumentReference?,
    @get:PropertyName("cnt") @set:PropertyName("cnt") @SerializedName("cnt") var count: Int,
    @get:PropertyName("ct") @set:PropertyName("ct") @SerializedName("ct") var createdAt: Date
) {
    /**
     * Firestore's toObject needs this no-argument constructor to build the object before setting
     * its properties.
     */
    constructor() : this("", null, 0, Date())
    constructor(sender: DocumentReference, createdAt: Date) : this("", sender, 0, createdAt)

    data class Recipient(
        @DocumentId var id: String,
        @get:PropertyName("p") @set:PropertyName("p") @SerializedName(value = "p") var player: DocumentReference?,
        @get:PropertyName("ct") @set:PropertyName("ct") @SerializedName(value = "ct") var createdAt: Date
    ) {
        constructor() : this("", null, Date())

        companion object {
            const val PATH = "recipients"
        }
    }

    companion object {
        const val PATH = "invites"
    }

    /**
     * Marking both getter and setter keeps Firestore mapping away from this property in both
     * directions.
     */
    @get:Exclude @set:Exclude
    var recipients: List<Recipient>? = null
}
