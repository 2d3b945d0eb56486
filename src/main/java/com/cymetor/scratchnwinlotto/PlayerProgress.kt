/*
 * Returns the player's progress entries exactly as API.getPlayerProgress gives them.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player

internal suspend fun fetchPlayerProgress(player: Player): List<Player.Progress> {
    return API.getPlayerProgress(player)
}
