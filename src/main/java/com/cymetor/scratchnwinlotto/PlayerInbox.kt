/*
 * Returns the player's inbox entries exactly as API.getPlayerInbox gives them.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player

internal suspend fun fetchPlayerInbox(player: Player): List<Player.Inbox> {
    return API.getPlayerInbox(player)
}
