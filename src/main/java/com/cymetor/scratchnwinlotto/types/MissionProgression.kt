/*
 * Holds mission progression settings, including the mission ids and assignment limits, stored
 * under the fixed KEY.
 */
package com.cymetor.scratchnwinlotto.types

data class MissionProgression(
    val missions: List<String>,
    val concurrent: Int,
    val skipPenaltySeconds: Int,
    val difficulty: Map<String, Int>,
    val assignment: MissionAssignment,
    val roi: Double,
) {
    companion object {
        const val KEY = "mission_progression"
    }

    data class MissionAssignment(
        val difficulties: List<DifficultyLimits>,
        val adFrequency: Int,
        val maxLevelOffset: Int
    ) {
        /**
         * Pairs a difficultyLessThan bound with its concurrentFactor value.
         */
        data class DifficultyLimits(val difficultyLessThan: Int, val concurrentFactor: Double)
    }
}
