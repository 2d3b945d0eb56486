/*
 * Wraps a success flag, a topic and a mutable reward payload.
 */
package com.cymetor.scratchnwinlotto.types

data class ReadInboxMessageResponse(
    val success: Boolean,
    val topic: String,
    var data: InviteRewardData
) {
    data class InviteRewardData(
        val reward: Int,
        var pendingMultiplierAvailable: Boolean? = false,

        )
}
