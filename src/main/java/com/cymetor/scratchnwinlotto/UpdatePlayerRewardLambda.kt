/*
 * Invoking it passes the player and the update map unchanged to API.updatePlayer, suspending until
 * that returns.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player

class UpdatePlayerRewardLambda(private val player: Player, private val rewardUpdate: Map<String, Any>) {
    suspend operator fun invoke() {
        API.updatePlayer(player, rewardUpdate)
    }
}
