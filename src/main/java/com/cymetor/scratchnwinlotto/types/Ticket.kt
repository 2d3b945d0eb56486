/*
 * Holds one played ticket as a record that both Firestore and Gson map, storing each field under
 * the same short key, such as did or ct. Every constructor parameter has a default, so the class
 * gets the no-argument constructor that Firestore's object mapping needs. fromClientTicket builds
 * one from a round's client ticket.
 */
package com.cymetor.scratchnwinlotto.types

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName
import java.util.Date

data class Ticket (
    @DocumentId
    var id: String = "",
    @get:PropertyName("did")
    @set:PropertyName("did")
    @SerializedName("did")
    var displayID: String = "",
    @get:PropertyName("k")
    @set:PropertyName("k")
    @SerializedName("k")
    var key: String = "",
    @get:PropertyName("rtp")
    @set:PropertyName("rtp")
    @SerializedName("rtp")
    var rtp: Double = 0.9,
    @get:PropertyName("p")
    @set:PropertyName("p")
    @SerializedName("p")
    var player: DocumentReference? = null,
    @get:PropertyName("b")
    @set:PropertyName("b")
    @SerializedName("b")
    var bet: Int = 0,
    @get:PropertyName("w")
    @set:PropertyName("w")
    @SerializedName("w")
    var win: Int = 0,
    @get:PropertyName("ct")
    @set:PropertyName("ct")
    @SerializedName("ct")
    var createdAt: Date = Date(),
) {
    companion object {
        const val PATH = "tickets"

        fun fromClientTicket(
            clientTicket: Round.ClientTicket,
            rtp: Double,
            playerRef: DocumentReference,
            createdAt: Date,
        ): Ticket {
            // The client's id becomes displayID and winnings becomes win. The id field stays
            // empty, since @DocumentId fills it from the document name only when the ticket is
            // read back.
            return Ticket(
                displayID = clientTicket.id,
                key = clientTicket.key,
                rtp = rtp,
                bet = clientTicket.bet,
                win = clientTicket.winnings,
                player = playerRef,
                createdAt = createdAt,
            )
        }
    }
}
