/*
 * Maps string keys to placements, each with a throttle, a reward and a repeat count.
 */
package com.cymetor.scratchnwinlotto.types

data class RewardProgression(
    val placements: Map<String, Placement>
) {

    data class Placement(
        val throttle: Throttle,
        val reward: Reward,
        val repeat: Int
    ) {
        data class Throttle(
            val periodSeconds: Int,
            val rate: Double
        )

        /**
         * Both amount fields are nullable, so a reward may carry one amount, a list, both or
         * neither.
         */
        data class Reward(
            val type: String,
            val amount: Int?,
            val amounts: List<Int>?
        )
    }

    companion object {
        const val KEY: String = "reward_progression"
    }
}
