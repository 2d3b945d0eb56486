/*
 * Sends the player's mission at missionIdx to API.updatePlayerMission, throwing on null missions
 * or a bad index.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player

class UpdatePlayerMissionFirst(private val player: Player, private val missionIdx: Int) {
    suspend operator fun invoke() {
        val missions = player.missions!!
        val mission = missions[missionIdx]
        API.updatePlayerMission(player, mission)
    }
}
