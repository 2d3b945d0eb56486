// Stands in for Appodeal's in-app purchase record, built by the app for validation.
package com.appodeal.ads.inapp

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Only the InApp type exists here, though Appodeal also has Subs; validity is settled locally by
 * signatureVerifies instead of by Appodeal's servers.
 */
class InAppPurchase private constructor(val type: Type) {
    enum class Type { InApp }

    var publicKey: String? = null; private set
    var signature: String? = null; private set
    var purchaseData: String? = null; private set
    var purchaseToken: String? = null; private set
    var purchaseTimestamp = 0L; private set
    var developerPayload: String? = null; private set
    var orderId: String? = null; private set
    var sku: String? = null; private set
    var price: String? = null; private set
    var currency: String? = null; private set

    /** Whether [signature] is the RSA (SHA1) signature of [purchaseData] under [publicKey], as Google Play signs. */
    internal fun signatureVerifies() = try {
        Signature.getInstance("SHA1withRSA").run {
            initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))))
            update(purchaseData!!.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    } catch (e: Exception) {
        // Any exception, including a null key, data or signature or bad Base64, counts as not
        // verifying.
        false
    }

    class Builder internal constructor(type: Type) {
        private val purchase = InAppPurchase(type)

        fun withPublicKey(value: String?) = apply { purchase.publicKey = value }
        fun withSignature(value: String?) = apply { purchase.signature = value }
        fun withPurchaseData(value: String?) = apply { purchase.purchaseData = value }
        fun withPurchaseToken(value: String?) = apply { purchase.purchaseToken = value }
        fun withPurchaseTimestamp(value: Long) = apply { purchase.purchaseTimestamp = value }
        fun withDeveloperPayload(value: String?) = apply { purchase.developerPayload = value }
        fun withOrderId(value: String?) = apply { purchase.orderId = value }
        fun withSku(value: String?) = apply { purchase.sku = value }
        fun withPrice(value: String?) = apply { purchase.price = value }
        fun withCurrency(value: String?) = apply { purchase.currency = value }
        fun build() = purchase
    }

    companion object {
        fun newBuilder(type: Type) = Builder(type)
    }
}
