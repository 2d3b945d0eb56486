/*
 * Two handlers for requests from the web app, each answering through sendMsg under its own
 * function name, with an ErrorResponse (also logged to Rollbar) on every early exit.
 * onGetStoreProducts checks its arguments, reads a product description from Remote Config for each
 * requested key, then asks Play Billing for the matching product details and replies with the
 * products that came back, priced in local currency. onReadInboxMessage marks a player's inbox
 * message as read and, for accepted invites, credits the player coins while their invite reward
 * allowance lasts. Both do their slow work in a GlobalScope coroutine, so they return before the
 * reply is sent.
 */
package com.cymetor.scratchnwinlotto

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.appodeal.ads.Appodeal
import com.cymetor.scratchnwinlotto.types.InviteSocial
import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.ReadInboxMessageResponse
import com.cymetor.scratchnwinlotto.types.StoreProduct
import com.cymetor.scratchnwinlotto.types.StoreProductsResponse
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.Gson
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * A FG Web App API endpoint for retrieving store products. The content should contain an "iapKeys" array property.
 */
@Throws(JSONException::class)
fun FGWebAppInterface.onGetStoreProducts(content: JSONObject?) {
    // Product details can only be queried on a connected client, so a disconnected client ends the
    // request here and its connection state is logged.
    if (!mActivity.storeHelper.billingClient.isReady) {
        val message = "Billing client is not ready."
        mActivity.rollbar.log(
            "functions:getStoreProducts - $message, state: ${mActivity.storeHelper.billingClient.connectionState}",
            Level.ERROR
        )
        sendMsg("functions:getStoreProducts", ErrorResponse(message))
        return
    }

    // getJSONArray throws when the key is absent or not an array, so a malformed argument gets the
    // same "required" error as a missing one.
    val iapKeys = try {
        content?.getJSONArray("iapKeys")
    } catch (_: Exception) {
        null
    }
    if (iapKeys == null) {
        val message = "Argument `iapKeys` is required."
        mActivity.rollbar.log("functions:getStoreProducts - $message", Level.ERROR)
        sendMsg("functions:getStoreProducts", ErrorResponse(message))
        return
    } else if (iapKeys.length() == 0) {
        val message = "Argument `iapKeys` must have at least one element."
        mActivity.rollbar.log("functions:getStoreProducts - $message", Level.ERROR)
        sendMsg("functions:getStoreProducts", ErrorResponse(message))
        return
    }

    val iapKeysList = mutableListOf<String>()
    for (i in 0 until iapKeys.length())
        iapKeysList.add(iapKeys.get(i) as String)

    // saleId is optional; when it is absent every product carries a null saleId.
    val saleId = try {
        content?.getString("saleId")
    } catch (_: Exception) {
        null
    }

    val storeProducts = mutableMapOf<String, StoreProduct.InAppProduct>()
    val productKeys = ArrayList<String>()
    for (key in iapKeysList) {
        // Each iap key names a Remote Config entry that holds the product as JSON; one key that
        // cannot be parsed aborts the whole request, so no partial list is ever returned.
        val inAppProduct = try {
            val inAppProductStr =
                Firebase.remoteConfig.getString(key)
            Gson().fromJson(
                inAppProductStr,
                StoreProduct.InAppProduct::class.java
            )
        } catch (_: Exception) {
            Log.e("SmW", "Could not parse RemoteConfig value for key $key")
            null
        }

        if (inAppProduct == null) {
            val message = "Could not parse Remote Config for key $key."
            mActivity.rollbar.log("functions:getStoreProducts - $message", Level.ERROR)
            sendMsg("functions:getStoreProducts", ErrorResponse(message))
            return
        }

        inAppProduct.saleId = saleId
        storeProducts[key] = inAppProduct
        // The "android" field holds the Play product id; it is both the query id and the key used
        // below to match details back to products.
        productKeys.add(inAppProduct.android)
    }

    val products = storeProducts.map {
        StoreProduct(it.key, it.value)
    }

    // The billing query suspends, so it runs in a coroutine and the reply is sent from there once
    // it completes.
    GlobalScope.launch {
        val productDetailsResult = withContext(Dispatchers.IO) {
            val productList = mutableListOf<QueryProductDetailsParams.Product>()
            for (productId in productKeys) {
                productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            }

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            mActivity.storeHelper.billingClient.queryProductDetails(params)
        }
        val productDetailsList = productDetailsResult.productDetailsList

        // For each product detail, find the matching store product (using the "android" key)
        val filledProducts = productDetailsList?.mapNotNull { productDetails ->
            val foundProduct = products.find { it.value.android == productDetails.productId }
            if (foundProduct != null) {
                // localizedPrice stays null for products that have no one-time purchase offer.
                foundProduct.value.localizedPrice =
                    productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                // Only products that Play returned details for are kept. If two iap keys share one
                // android id, find takes the first, so that product appears once and the other is
                // dropped.
                return@mapNotNull foundProduct
            }

            return@mapNotNull null
        }

        // A null details list gives an empty product list rather than an error.
        val wrapper = StoreProductsResponse(filledProducts ?: listOf())
        sendMsg("functions:getStoreProducts", ResponseData(wrapper))
    }
}

/**
 * Reads the "id" argument, loads that message for the current player and marks it read; only the
 * "inviteAccepted" topic can carry a coin reward.
 */
fun FGWebAppInterface.onReadInboxMessage(content: JSONObject?) {
    val player = mActivity.player
    // Inbox messages and rewards belong to a player, so nothing can happen without one.
    if (player == null) {
        val message = "Player instance is not set."
        mActivity.rollbar.log("functions:readInboxMessage - $message", Level.ERROR)
        sendMsg("functions:readInboxMessage", ErrorResponse(message))
        return
    }

    val messageId = try {
        content?.getString("id")
    } catch (_: Exception) {
        null
    }
    if (messageId == null) {
        val message = "Message ID must be specified."
        mActivity.rollbar.log("functions:readInboxMessage - $message", Level.ERROR)
        sendMsg("functions:readInboxMessage", ErrorResponse(message))
        return
    }

    GlobalScope.launch {
        // Retrieve message to read
        val inboxMessage = API.getPlayerInboxMessage(player, messageId)
        // This guard keeps a message from being rewarded twice.
        if (inboxMessage.read) {
            val message = "Message was already read."
            mActivity.rollbar.log("functions:readInboxMessage - $message", Level.ERROR)
            sendMsg("functions:readInboxMessage", ErrorResponse(message))
            return@launch
        }

        // Set inbox message as read
        API.updatePlayerInboxMessage(
            player,
            messageId,
            mapOf(
                "r" to true,
                "ut" to mActivity.kronosDate
            )
        )

        // Only invite acceptance messages are answered with a reward
        if (inboxMessage.topic != "inviteAccepted") {
            // Other topics are answered with no reward.
            sendMsg("functions:readInboxMessage", ResponseData(ReadInboxMessageResponse(true, inboxMessage.topic, ReadInboxMessageResponse.InviteRewardData(0))))
            return@launch
        }

        var rewardCoins = 0
        // Get invite settings from remote config
        val inviteSocial =
            try {
                val inviteSocialStr = Firebase.remoteConfig.getString("invite")
                Gson().fromJson(
                    inviteSocialStr,
                    InviteSocial::class.java
                )
            } catch (_: Exception) {
                Log.e("SmW", "Could not parse RemoteConfig value for key invite")
                null
            }
        // The message has already been marked read at this point, so this error leaves it read
        // with no reward given.
        if (inviteSocial == null) {
            val message = "Could not retrieve or parse RemoteConfig value for `invite`"
            mActivity.rollbar.log("functions:readInboxMessage - $message", Level.ERROR)
            sendMsg("functions:readInboxMessage", ErrorResponse(message))
            return@launch
        }

        // A player with no stored allowance starts from the Remote Config rewardLimit, and this
        // reward uses one unit. With rewardLimit 5 and no allowance, 4 is stored and coins are
        // paid. With a stored 0, the result is -1, nothing is written and the reply carries 0
        // coins.
        val inviteRewardAllowance =
            (player.inviteRewardAllowance ?: inviteSocial.rewardLimit) - 1
        if (inviteRewardAllowance >= 0) {
            // Add history item if coins were given to inviter (as response to other user accepting the invite)
            player.appendHistory(
                "IR-$messageId",
                "c",
                player.coins,
                player.coins + inviteSocial.rewardCoins,
                mActivity.kronosTimeMs
            )

            // Coins and the invite counter use FieldValue.increment, so the stored values are
            // added to rather than overwritten; "ira" stores the reduced allowance.
            API.updatePlayer(
                player,
                mapOf(
                    "c" to FieldValue.increment(inviteSocial.rewardCoins.toLong()),
                    "ira" to inviteRewardAllowance,
                    "irc" to FieldValue.increment(1L),
                    "ut" to Timestamp.now()
                )
            )

            rewardCoins = inviteSocial.rewardCoins
        }

        // Respond with reward that player got from the inbox message
        val inviteReward = ReadInboxMessageResponse.InviteRewardData(rewardCoins)
        val response = ReadInboxMessageResponse(true, inboxMessage.topic, inviteReward)

        // When a rewarded video can be shown for this placement, the coin amount (even 0) is
        // stored under "inviteAccepted" in pendingRewardMultipliers and the reply reports that a
        // multiplier is available.
        if (Appodeal.canShow(Appodeal.REWARDED_VIDEO, FGWebAppInterface.AppodealPlacements.EARN_REWARD_MULTIPLIER.value)) {
            mActivity.pendingRewardMultipliers["inviteAccepted"] = listOf(Pair("coins", rewardCoins))
            response.data.pendingMultiplierAvailable = true
        }

        sendMsg("functions:readInboxMessage", ResponseData(response))
    }
}
