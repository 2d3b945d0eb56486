/*
 * Hourly bonus of coins for a period, plus a pending-multiplier flag that defaults to false.
 */
package com.cymetor.scratchnwinlotto.types

data class HourlyBonusResponse(
    val bonus: Bonus,
    var pendingMultiplierAvailable: Boolean = false,
) {
    data class Bonus(
        val period: Int,
        val coins: Int,
    )
}
