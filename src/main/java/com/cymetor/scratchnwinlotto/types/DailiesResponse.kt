/*
 * Bundles daily coin days with a bonus whose counts default to zero, plus a pending-multiplier
 * flag that defaults to false.
 */
package com.cymetor.scratchnwinlotto.types

data class DailiesResponse(
    val days: List<DailyCoins.Day>,
    var bonus: Bonus = Bonus(),
    var pendingMultiplierAvailable: Boolean = false
) {

    data class Bonus(
        var consecutiveDays: Int = 0,
        var coins: Int = 0
    )
}
