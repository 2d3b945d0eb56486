/*
 * Holds one mission's goals, difficulty, reward, optional level and hash as immutable values.
 */
package com.cymetor.scratchnwinlotto.types

data class Mission(
    val id: String,
    val goals: List<MissionGoal>,
    val difficulty: Int,
    val reward: MissionReward,
    val level: Int?,
    val hash: String,
) {
    companion object {
        /**
         * Example: id "daily-1" yields "mission_daily_1"; every hyphen becomes an underscore.
         */
        fun idToConfigKey(id: String): String {
            return "mission_${id.replace("-", "_")}"
        }
    }

    data class MissionGoal(
        val type: String,
        val repeat: Int?,
        val source: String?,
    )

    data class MissionReward(val type: String, val amount: Int)
}
