/*
 * Pairs a frequency with a coin reward, with KEY as a fixed string for this setting.
 */
package com.cymetor.scratchnwinlotto.types

data class AutoplayAchievementProgression(val frequency: Int, val coinReward: Int) {
    companion object {
        const val KEY = "autoplay_achievement_progression"
    }
}
