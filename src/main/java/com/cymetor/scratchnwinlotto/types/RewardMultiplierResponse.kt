/*
 * Pairs a success flag with reward amounts keyed by string.
 */
package com.cymetor.scratchnwinlotto.types

data class RewardMultiplierResponse(
    val success: Boolean,

    val rewards: Map<String, Int>,

    )
