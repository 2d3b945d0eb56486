/*
 * Holds a placement, a currency and an integer amount, all read-only.
 */
package com.cymetor.scratchnwinlotto.types

data class AdPlacementRewardResponse(val placement: String, val currency: String, val amount: Int)
