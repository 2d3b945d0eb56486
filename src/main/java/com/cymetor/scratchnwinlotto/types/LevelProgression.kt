/*
 * Holds the xpDelta and coinReward integer lists, plus a fixed KEY name.
 */
package com.cymetor.scratchnwinlotto.types

data class LevelProgression(
    val xpDelta: List<Int>,
    val coinReward: List<Int>
) {
    companion object {
        const val KEY = "level_progression"
    }
}
