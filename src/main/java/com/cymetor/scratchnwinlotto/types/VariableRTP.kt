/*
 * Maps named RTP tiers to Double rates and named triggers to a tier name.
 */
package com.cymetor.scratchnwinlotto.types

data class VariableRTP(
    val rtpTiers: Map<String, Double>,
    val triggers: Map<String, Trigger>
) {
    data class Trigger(
        val rtpTier: String,
        val durationSeconds: Int?,
        val coinThreshold: Int?
    )

    companion object {
        const val KEY = "variable_rtp";
    }
}
