/*
 * Asks the activity's billing client for details of the given in-app products and suspends until
 * the result comes back.
 */
package com.cymetor.scratchnwinlotto

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails

internal suspend fun queryStoreProductDetails(fgwai: FGWebAppInterface, productIds: ArrayList<String>): ProductDetailsResult {
    // Products that fail to build are skipped
    val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
            productIds.mapNotNull { productId ->
                try {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                } catch (_: Exception) {
                    // A null from here is dropped by mapNotNull, so the query can list fewer
                    // products than the IDs given.
                    null
                }
            }
        )
    // The store helper's billing client is used as found, so the caller must have set it up before
    // this call.
    return fgwai.mActivity.storeHelper.billingClient.queryProductDetails(queryProductDetailsParams.build())
}
