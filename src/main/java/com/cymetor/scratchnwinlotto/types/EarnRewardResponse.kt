/*
 * Result of earning a reward: a success flag, with name, amount and reward left null unless set.
 */
package com.cymetor.scratchnwinlotto.types

data class EarnRewardResponse(
    var success: Boolean,
    var name: String? = null,
    var amount: Int? = null,
    var reward: Player.Reward? = null
)
