/*
 * Holds the list of StoreProduct entries carried by one response.
 */
package com.cymetor.scratchnwinlotto.types

data class StoreProductsResponse(val products: List<StoreProduct>)
