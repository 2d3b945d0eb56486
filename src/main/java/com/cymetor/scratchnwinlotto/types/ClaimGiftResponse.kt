/*
 * Reports whether a gift claim succeeded, along with the gift's type and quantity.
 */
package com.cymetor.scratchnwinlotto.types

data class ClaimGiftResponse(
    val success: Boolean,
    val gift: GiftData
) {

    data class GiftData(val type: String, val quantity: Int)
}
