// Stands in for Play Billing's BillingClient: connects at once, answers product queries from catalog.tsv, ends every purchase flow unpaid (USER_CANCELED); owns nothing to consume.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** Listeners are called on the main looper, as Play Billing does. */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object ProductType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private lateinit var listener: PurchasesUpdatedListener

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    private val main = Handler(Looper.getMainLooper())

    /** 0 disconnected, 1 connecting, 2 connected. */
    var connectionState = 0
        private set

    val isReady get() = connectionState == 2

    fun startConnection(listener: BillingClientStateListener) {
        connectionState = 1
        main.post {
            connectionState = 2
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    /** The catalog holds one-time products only; ids it lacks are left out of the answer. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.filter { it.productType == ProductType.INAPP }.map { it.productId }
        main.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), catalog.filter { it.productId in ids }) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    /** Nothing is ever sold here, so no purchase is owned. */
    internal fun consume(params: ConsumeParams, done: (ConsumeResult) -> Unit) {
        main.post { done(ConsumeResult(BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)) }
    }

    companion object {
        fun newBuilder(context: Context) = Builder()

        private val catalog by lazy {
            BillingClient::class.java.getResourceAsStream("catalog.tsv")!!.bufferedReader().use { it.readLines() }
                .filter { it.isNotBlank() }.map { line ->
                    val (id, micros, currency, formatted) = line.split('\t')
                    ProductDetails(id, ProductDetails.OneTimePurchaseOfferDetails(formatted, micros.toLong(), currency))
                }
        }
    }
}
