/*
 * An immutable holder of rewardLimit and rewardCoins, with KEY fixed as "invite".
 */
package com.cymetor.scratchnwinlotto.types

data class InviteSocial(
    val rewardLimit: Int,
    val rewardCoins: Int,
) {
    companion object {
        const val KEY = "invite"
    }
}
