/*
 * Transaction result: success flag, optional id, keyed product values and optional per-key lists
 * of player changes.
 */
package com.cymetor.scratchnwinlotto.types

data class TxnData(
    val success: Boolean,
    var transactionId: String? = null,

    val products: List<Product>,

    val playerChange: Map<String, List<Int>>? = null
) {
    data class Product(
        val key: String,
        val value: Int
    )
}
