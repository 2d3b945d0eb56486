package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player

/**
 * Passes the mission unchanged to the API for this player.
 */
internal suspend fun addPlayerMission(player: Player, mission: Player.Mission) {
    API.addPlayerMission(player, mission)
}
