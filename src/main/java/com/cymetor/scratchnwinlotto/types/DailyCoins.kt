/*
 * Lists the coin amount for each day, with KEY and NOTIFIER_CODE as fixed identifiers.
 */
package com.cymetor.scratchnwinlotto.types

data class DailyCoins(
    val days: List<Day>
) {

    data class Day(val day: Int, val coins: Int)

    companion object {
        const val KEY = "daily_coins"

        const val NOTIFIER_CODE = 1
    }
}
