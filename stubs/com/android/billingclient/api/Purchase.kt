// Stands in for Play Billing's Purchase: a purchase read from its JSON (orderId, productIds, purchaseTime, purchaseState, purchaseToken, acknowledged, developerPayload) and signature.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val orderId: String get() = json.optString("orderId")
    val purchaseToken: String get() = json.getString("purchaseToken")
    val products: List<String> get() = json.getJSONArray("productIds").let { a -> List(a.length()) { a.getString(it) } }
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val purchaseState: Int get() = if (json.optInt("purchaseState") == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")
    val developerPayload: String get() = json.optString("developerPayload")

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
