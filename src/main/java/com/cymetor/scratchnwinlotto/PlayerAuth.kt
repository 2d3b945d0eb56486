/*
 * Returns the player's auth entries exactly as API.getPlayerAuth gives them.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player

internal suspend fun fetchPlayerAuth(player: Player): List<Player.Auth> {
    return API.getPlayerAuth(player)
}
