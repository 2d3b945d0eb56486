/*
 * Handles two web-bridge requests: claiming a gift and sharing an invite. onClaimGift checks the
 * gift id and player before anything else. In a coroutine it then loads the gift, refuses a prior
 * claim or an expired gift, and writes a claim document. Only after that does it add coins, or a
 * ticket counter under "frt.<key>", and send the reply. onInvite reserves an invite document id
 * and appends it to the shared link, then builds a short dynamic link, writes the invite and opens
 * sharing, in that order. Every reply goes through sendMsg with the handler's own "functions:..."
 * type.
 */
package com.cymetor.scratchnwinlotto

import android.net.Uri
import android.util.Log
import com.cymetor.scratchnwinlotto.types.ClaimGiftResponse
import com.cymetor.scratchnwinlotto.types.Invite
import com.cymetor.scratchnwinlotto.types.TicketConfig
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.dynamiclinks.androidParameters
import com.google.firebase.dynamiclinks.dynamicLinks
import com.google.firebase.dynamiclinks.iosParameters
import com.google.firebase.dynamiclinks.shortLinkAsync
import com.google.firebase.dynamiclinks.socialMetaTagParameters
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.Gson
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

fun FGWebAppInterface.onClaimGift(content: JSONObject?) {
    // getString throws when the key is absent, and the catch turns that into null. A null content
    // also gives null, so both are rejected by the check below.
    val id = try {
        content?.getString("id")
    } catch (e: Exception) {
        null
    }
    if (id == null) {
        mActivity.rollbar.log("functions:claimGift - The gift ID was not specified.", Level.ERROR)
        sendMsg("functions:claimGift", ErrorResponse("The gift ID was not specified."))
        return
    }
    val player = mActivity.player
    if (player == null) {
        mActivity.rollbar.log("functions:claimGift - Player instance is not set.", Level.ERROR)
        sendMsg("functions:claimGift", ErrorResponse("Player instance is not set."))
        return
    }
    val type = "functions:claimGift"
    // The checks run in a fixed order: earlier claim, then expiry, then gift type. Every rejection
    // returns before any write is made.
    GlobalScope.launch {
        val gift = API.getGift(id)
        // Check if gift has been claimed
        val giftClaim = API.getGiftClaim(gift.id, player.id)
        // A claim already stored for this player ends the request with code CLAIMED, and nothing
        // more is read or written.
        if (giftClaim != null) {
            sendMsg(type, ErrorResponse(
                "Gift has already been claimed.",
                "CLAIMED"
            ))
            return@launch
        }
        // Check if gift has expired
        if (gift.expireAt != null && gift.expireAt!!.time < mActivity.kronosTimeMs) {
            // A gift with no expireAt never expires. One whose time is earlier than kronosTimeMs
            // is refused with EXPIRED.
            sendMsg(type, ErrorResponse(
                "This gift has expired.",
                "EXPIRED"
            ))
            return@launch
        }
        // This reference is what the claim document stores for the player.
        val playerRef: DocumentReference = Firebase.firestore
            .collection("players")
            .document(player.id)
        // Handling coins types
        if (gift.type == "coins") {
            // Creating claim doc, once the gift is known to be granted
            if (!API.createGiftClaim(gift, playerRef)) {
                sendMsg(type, ErrorResponse(
                    "Could not claim gift."
                ))
                return@launch
            }
            // Adding to history
            player.appendHistory(
                "G-$id",
                "c",
                player.coins,
                player.coins + gift.quantity,
                mActivity.kronosTimeMs
            )
            // Only coin gifts get a history entry, and it is appended before the increment is
            // sent. The increment adds gift.quantity to the stored coins rather than writing the
            // local total.
            API.updatePlayer(
                player,
                mapOf(
                    "c" to FieldValue.increment(gift.quantity),
                    "ut" to Timestamp.now()
                )
            )
        } else if (gift.type.startsWith("ticket.")) {
            // For example, "ticket.gold" gives key "gold", Remote Config key "ticket_gold" and
            // field "frt.gold". "ticket.a.b" splits into three parts and is refused with
            // INVALID_TICKET_TYPE.
            val ticketParts = gift.type.split(".")
            if (ticketParts.size != 2) {
                sendMsg(type, ErrorResponse(
                    "Gift type for ticket is not valid ${gift.type}.",
                    "INVALID_TICKET_TYPE"
                ))
                return@launch
            }
            val key = ticketParts[1]
            val remoteConfigTicketKey = "ticket_$key"
            // Both a parse exception and a null result end with INVALID_TICKET_KEY.
            val ticketConfig = try {
                val value = Firebase.remoteConfig.getString(remoteConfigTicketKey)
                Gson().fromJson(value, TicketConfig::class.java)
            } catch (ex: Exception) {
                Log.e("SmW", "Could not parse RemoteConfig value for key ${remoteConfigTicketKey}")
                null
            }
            if (ticketConfig == null) {
                sendMsg(type, ErrorResponse(
                    "Gift type for ticket key is not valid ${key}.",
                    "INVALID_TICKET_KEY"
                ))
                return@launch
            }
            // The claim is written only after the ticket config is found, so an unknown ticket key
            // leaves no claim behind.
            if (!API.createGiftClaim(gift, playerRef)) {
                sendMsg(type, ErrorResponse(
                    "Could not claim gift."
                ))
                return@launch
            }
            // The dotted field path increments one nested counter under "frt" and leaves the other
            // ticket counts as they are.
            API.updatePlayer(
                player,
                mapOf(
                    "frt.${key}" to FieldValue.increment(gift.quantity),
                    "ut" to Timestamp.now()
                )
            )
        } else {
            sendMsg(type, ErrorResponse(
                "Gift type is not valid ${gift.type}",
                "UNSUPPORTED_TYPE"
            ))
            return@launch
        }
        // The success reply is sent only after both the claim call and the update call have
        // returned. It echoes the gift's type and quantity.
        sendMsg(type, ResponseData(ClaimGiftResponse(
            true,
            ClaimGiftResponse.GiftData(gift.type, gift.quantity)
        )))
    }
}

fun FGWebAppInterface.onInvite(content: JSONObject?) {
    val player = mActivity.player
    if (player == null) {
        mActivity.rollbar.log("functions:invite - Player instance is not set.", Level.ERROR)
        sendMsg("functions:invite", ErrorResponse("Player instance is not set."))
        return
    }
    val linkStr = try {
        content?.getString("link")
    } catch (e: Exception) {
        null
    }
    if (linkStr == null) {
        mActivity.rollbar.log("functions:invite - Link must be specified.", Level.ERROR)
        sendMsg("functions:invite", ErrorResponse("Link must be specified."))
        return
    }
    val uriPrefix = try {
        content?.getString("uri_prefix")
    } catch (e: Exception) {
        null
    }
    if (uriPrefix == null) {
        mActivity.rollbar.log("functions:invite - URI prefix must be specified.", Level.ERROR)
        sendMsg("functions:invite", ErrorResponse("URI prefix must be specified."))
        return
    }
    // document() makes an id locally without writing anything. The same id goes into the link path
    // and is later used for the invite write. For example, a link "a/b" becomes "a/b/<id>".
    val inviteDoc = Firebase.firestore
        .collection("invites")
        .document()
    val link: Uri
    try {
        link = Uri.parse(linkStr).buildUpon()
            .appendPath(inviteDoc.id)
            .build()
    } catch (e: Exception) {
        mActivity.rollbar.log("functions:invite - Could not parse link.", Level.ERROR)
        sendMsg("functions:invite", ErrorResponse("Could not parse link."))
        return
    }
    val type = "functions:invite"
    // From here on, only link creation and the invite write send error replies.
    GlobalScope.launch {
        // Optional fields fall back to defaults when missing or unreadable
        val shareTitle = try {
            content?.getString("title")
        } catch (e: Exception) {
            null
        } ?: ""
        val iosBundleId = try {
            content?.getString("ios_bundle_id")
        } catch (e: Exception) {
            null
        } ?: ""
        val iosAppStoreId = try {
            content?.getString("apple_app_store_id")
        } catch (e: Exception) {
            null
        } ?: "APPLE_APP_STORE_ID"
        val androidPackageName = try {
            content?.getString("android_package_name")
        } catch (e: Exception) {
            null
        } ?: ""
        val shareDescription = try {
            content?.getString("description")
        } catch (e: Exception) {
            null
        } ?: ""
        // When content or image_url is missing, the exception leaves imageUri null and no preview
        // image is set.
        val imageUri: Uri? = try {
            Uri.parse(content?.getString("image_url"))
        } catch (e: Exception) {
            null
        }
        val shortLink: ShortDynamicLink
        try {
            // await suspends until the dynamic links service answers, and any failure is reported
            // as a link error.
            shortLink = Firebase.dynamicLinks.shortLinkAsync(ShortDynamicLink.Suffix.SHORT) {
                this.link = link
                domainUriPrefix = uriPrefix
                iosParameters(iosBundleId) {
                    appStoreId = iosAppStoreId
                }
                androidParameters(androidPackageName) {
                }
                socialMetaTagParameters {
                    title = shareTitle
                    description = shareDescription
                    imageUri?.let {
                        imageUrl = it
                    }
                }
            }.await()
        } catch (e: Exception) {
            mActivity.rollbar.log("$type - Could not create dynamic link.", Level.ERROR)
            sendMsg(type, ErrorResponse("Could not create dynamic link."))
            return@launch
        }
        // Creating invite doc
        val invite = Invite(
            Firebase.firestore
                .collection("players")
                .document(player.id),
            mActivity.kronosDate
        )
        // The invite is written only after the short link has been made, so a failed link leaves
        // no invite document.
        try {
            inviteDoc.set(invite).await()
        } catch (e: Exception) {
            val message = "Could not create invite document $e."
            mActivity.rollbar.log("$type - $message", Level.ERROR)
            sendMsg(type, ErrorResponse(message))
            return@launch
        }
        // method is passed to share as is and defaults to an empty string.
        val method = try {
            content?.getString("method")
        } catch (e: Exception) {
            null
        } ?: ""
        // Opening share action
        share(
            shareTitle,
            shortLink.shortLink!!,
            method
        )
    }
}
