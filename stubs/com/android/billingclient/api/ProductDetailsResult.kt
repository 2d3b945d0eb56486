// Stands in for Play Billing's ProductDetailsResult (billing-ktx): the answer to a suspending product query.
package com.android.billingclient.api

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)
