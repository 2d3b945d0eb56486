package com.cymetor.scratchnwinlotto.types

/**
 * Model for player's first time use experience
 */
data class FTUE(
    val plays: Plays
) {
    /**
     * Wraps the outcome list so it nests under a plays field.
     */
    data class Plays(
        val triggerOutcomes: List<Int>
    )

    companion object {
        const val KEY = "ftue"
    }
}
