// Stands in for Play Billing's QueryProductDetailsParams: the products a query asks for; a Product without id or type fails to build.
package com.android.billingclient.api

/**
 * A missing id or type throws UninitializedPropertyAccessException, not Play Billing's
 * IllegalArgumentException; empty or mixed-type product lists go unchecked.
 */
class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Builder internal constructor() {
        private lateinit var productList: List<Product>

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private lateinit var productId: String
            private lateinit var productType: String

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
