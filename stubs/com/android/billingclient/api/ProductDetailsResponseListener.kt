// Stands in for Play Billing's ProductDetailsResponseListener: the answer to a product query.
package com.android.billingclient.api

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}
