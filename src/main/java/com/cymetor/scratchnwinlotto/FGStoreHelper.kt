/*
 * Runs the Google Play one-time purchase flow for the activity and reports each outcome to the
 * page in its web view. A product details response is cached and opened as a billing flow, and
 * Play then returns the purchases through onPurchasesUpdated, which passes each one to
 * handlePurchase. productSignature must be set before Play reports a purchase, because
 * handlePurchase sends it with the purchase token to the "validatePurchase" callable function.
 * Only after that server call reports success is the purchase consumed, recorded in the player's
 * history and reported to Appodeal and AppsFlyer. Every result reaches the page on the
 * "functions:iapPurchase" channel, as either ResponseData or ErrorResponse.
 */
package com.cymetor.scratchnwinlotto

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.consumePurchase
import com.appodeal.ads.Appodeal
import com.appodeal.ads.inapp.InAppPurchase
import com.appodeal.ads.inapp.InAppPurchaseValidateCallback
import com.appodeal.ads.service.ServiceError
import com.appsflyer.AppsFlyerLib
import com.cymetor.scratchnwinlotto.types.TxnData
import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import com.google.gson.Gson
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * One instance acts as the listener for billing setup, product details and purchase updates, so
 * all three callbacks share the same client and product cache.
 */
class FGStoreHelper(private val mActivity: MainActivity) : PurchasesUpdatedListener,
    BillingClientStateListener, ProductDetailsResponseListener {

    val billingClient: BillingClient
    /**
     * Product details by product ID, filled in onProductDetailsResponse and read after a validated
     * purchase to find its price; a repeated ID overwrites the older entry and nothing is removed.
     */
    private val products: MutableMap<String, ProductDetails> = mutableMapOf()

    /**
     * Sent to the validation function with the purchase token; handlePurchase reports an error and
     * stops when this is still null.
     */
    var productSignature: String? = null

    init {
        billingClient = BillingClient.newBuilder(mActivity)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // The connection is made asynchronously, and its result arrives in onBillingSetupFinished.
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Only an OK result is logged; any other response code produces no output here.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("SnW", "onBillingSetupFinished: OK")
        }
    }

    override fun onBillingServiceDisconnected() {
    }

    override fun onProductDetailsResponse(result: BillingResult, productDetails: List<ProductDetails>) {
        // An OK result with an empty list also takes the else branch, so its log message shows an
        // empty ID list, "[]".
        if (result.responseCode == BillingResponseCode.OK && productDetails.isNotEmpty()) {

            // Keep track of each product's details by its product ID.
            for (details in productDetails) {
                this.products[details.productId] = details
            }

            // Every returned product goes into one flow, so a response holding two products asks
            // for both in a single purchase screen.
            val params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetails.map { details ->
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build()
                })
                .build()

            billingClient.launchBillingFlow(mActivity, params)
        } else {
            mActivity.rollbar.log("Could not retrieve data for product ID(s) ${productDetails.map { details -> details.productId }}.",
                Level.ERROR)
            onError("Could not retrieve data for product ID.")
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when {
            // An OK result with a null purchase list falls through to the else branch and is
            // reported as a failed payment.
            result.responseCode == BillingResponseCode.OK && purchases != null -> {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            }
            // A cancellation reaches the page as an error but is not sent to Rollbar.
            result.responseCode == BillingResponseCode.USER_CANCELED -> {
                onError("Transaction was cancelled.")
            }
            else -> {
                mActivity.rollbar.log("Payment could not be completed.", Level.WARNING)
                onError("Payment could not be completed.")
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {

        // Copying the property into a local lets the null check smart-cast it, and a later change
        // to the property does not affect this purchase.
        val productSignature = productSignature
        if (productSignature == null) {
            mActivity.rollbar.log("Product signature was not set.", Level.ERROR)
            onError("Product signature was not set.")
            return
        }

        when {
            // Branch order matters: an acknowledged purchase is never validated, whatever its
            // state, because this first branch requires it to be unacknowledged.
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged -> {

                val functionData = mutableMapOf<String, Any>(
                    "creditPlayer" to true,
                    "platform" to "android",
                    "purchaseToken" to purchase.purchaseToken,
                    "productSignature" to productSignature
                )

                // Catches any exception from the callable function, the await, the Gson conversion
                // or the consume call, and logs and reports it, using a generic message when the
                // exception has none.
                val exceptionHandler = CoroutineExceptionHandler { _, exception ->
                    mActivity.rollbar.log(exception.localizedMessage ?: "Could not process payment.",
                        Level.ERROR)
                    onError(exception.localizedMessage ?: "Could not process payment.")
                }
                // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, and the
                // coroutine is not tied to the activity's lifecycle.
                GlobalScope.launch(exceptionHandler) {
                    val response = Firebase.functions.getHttpsCallable("validatePurchase")
                        .call(functionData).await()

                    val gson = Gson()
                    // The round trip through JSON turns the map returned by the function into a
                    // TxnData object.
                    val txnData = gson.fromJson(gson.toJson(response.data), TxnData::class.java)

                    if (txnData.success) {
                        val params = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        // Consuming the token after server success lets the same product be bought
                        // again.
                        withContext(Dispatchers.IO) {
                            billingClient.consumePurchase(params)
                        }
                        // Must come before onSuccess, which builds history keys such as "TXN-"
                        // plus this order ID.
                        txnData.transactionId = purchase.orderId
                        onSuccess(txnData)

                        // Only the first product ID of the purchase is used for the price lookup
                        // and for the SKU sent to Appodeal.
                        val sku = purchase.products.first()
                        val details = products[sku]
                        // When the product is not in this instance's cache, the player is still
                        // credited, but no price is reported to Appodeal or AppsFlyer.
                        if (details != null) {

                            val offerDetails = details.oneTimePurchaseOfferDetails
                            if (offerDetails != null) {

                                // Converts micros to currency units; for example, 1_990_000 micros
                                // becomes 1.99.
                                val price = offerDetails.priceAmountMicros / 1_000_000.0
                                val currencyCode = offerDetails.priceCurrencyCode

                                Appodeal.trackInAppPurchase(
                                    mActivity,
                                    price,
                                    currencyCode
                                )

                                // Builds Appodeal's record of the purchase from Play's signed
                                // data, using the Play public key stored in string resources.
                                val inAppPurchase: InAppPurchase =
                                    InAppPurchase.newBuilder(
                                        InAppPurchase.Type.InApp)
                                        .withPublicKey(mActivity.getString(R.string.google_play_public_key))
                                        .withSignature(purchase.signature)
                                        .withPurchaseData(purchase.originalJson)
                                        .withPurchaseToken(purchase.purchaseToken)
                                        .withPurchaseTimestamp(purchase.purchaseTime)
                                        .withDeveloperPayload(purchase.developerPayload)
                                        .withOrderId(purchase.orderId)
                                        .withSku(sku)
                                        .withPrice(price.toString())
                                        .withCurrency(currencyCode).build()

                                // Both validation callbacks only log, so Appodeal's verdict
                                // changes neither the player nor the page message.
                                Appodeal.validateInAppPurchase(
                                    mActivity,
                                    inAppPurchase,
                                    object : InAppPurchaseValidateCallback {
                                        override fun onInAppPurchaseValidateSuccess(
                                            purchase: InAppPurchase,
                                            errors: List<ServiceError>?
                                        ) {
                                            Log.v(
                                                "SnW",
                                                "onInAppPurchaseValidateSuccess"
                                            )

                                            errors?.forEach {
                                                Log.e(
                                                    "SnW",
                                                    "onInAppPurchaseValidateSuccess - $it"
                                                )
                                            }
                                        }

                                        override fun onInAppPurchaseValidateFail(
                                            purchase: InAppPurchase,
                                            errors: List<ServiceError>
                                        ) {
                                            Log.v("SnW", "onInAppPurchaseValidateFail")

                                            errors.forEach {
                                                Log.e(
                                                    "SnW",
                                                    "onInAppPurchaseValidateFail - $it"
                                                )
                                            }
                                        }
                                    })

                                // Passes the price as text, for example "1.99", and null for the
                                // optional extra parameters.
                                AppsFlyerLib.getInstance()
                                    .validateAndLogInAppPurchase(
                                        mActivity,
                                        mActivity.getString(R.string.google_play_public_key),
                                        purchase.signature,
                                        purchase.originalJson,
                                        price.toString(),
                                        currencyCode,
                                        null
                                    )

                            }
                        }
                    } else {
                        // The logged map includes the purchase token and the product signature.
                        mActivity.rollbar.log("Server validation for transaction failed ${functionData}.",
                            Level.ERROR)
                        onError("Server validation for transaction failed.")
                    }
                }

            }
            purchase.isAcknowledged -> {
                onError("Purchase has been acknowledged.")
            }
            // A pending purchase is logged to Rollbar but the page gets no message.
            purchase.purchaseState == Purchase.PurchaseState.PENDING -> {
                mActivity.rollbar.log("Purchase state not handled.", Level.WARNING)
            }
            else -> {
                // Covers any remaining state, such as an unspecified one, and reports it to the
                // page as an error.
                mActivity.rollbar.log("Purchase state not handled ${purchase.purchaseState}.",
                    Level.WARNING)
                onError("Purchase state not handled.")
            }
        }
    }

    /**
     * Runs on the coroutine's background thread; it needs the activity's player to be set and the
     * data to be a TxnData, and it reports an error otherwise.
     */
    private fun onSuccess(data: Any?) {
        val player = mActivity.player
        if (player == null) {
            onError("Player has not been set.")
            return
        }

        val txnData = data as? TxnData
        if (txnData == null) {
            onError("Response data does not conform to transition class.")
            return
        }

        // Each entry maps a player field to a list of values, where the first value is read as the
        // old one and the last as the new one; for example, "coins" with [100, 600] appends a
        // change from 100 to 600. A single-value list or an unchanged value adds nothing.
        txnData.playerChange?.forEach {
            val key = it.key
            val list = it.value

            val old = list.firstOrNull()
            val new = list.lastOrNull()

            if (old != null && new != null && old != new) {
                player.appendHistory(
                    "TXN-${txnData.transactionId}",
                    key,
                    old,
                    new,
                    mActivity.kronosTimeMs
                )
            }
        }

        // The page receives the whole transaction data, including the transaction ID set from the
        // order ID.
        mActivity.webView.webInterface.sendMsg("functions:iapPurchase", ResponseData(data))
    }

    /**
     * Used for failures and cancellations alike, so the page tells them apart only by the message
     * text.
     */
    private fun onError(msg: String) {
        mActivity.webView.webInterface.sendMsg("functions:iapPurchase", ErrorResponse(msg))
    }
}
