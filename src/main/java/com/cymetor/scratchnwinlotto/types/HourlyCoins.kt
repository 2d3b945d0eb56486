package com.cymetor.scratchnwinlotto.types

/**
 * Hourly coins offered to the players
 */
data class HourlyCoins(
    val period: Int,
    val coins: Int
) {

    /**
     * Compile-time constants, so callers use HourlyCoins.KEY without creating an instance.
     */
    companion object {
        const val KEY = "hourly_coins"
        const val NOTIFIER_CODE = 2
    }
}
