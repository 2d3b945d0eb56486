package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player

/**
 * Only the mission data is sent, and the id field is not passed.
 */
internal suspend fun updatePlayerMission(player: Player, mission: UpdateMission) {
    API.updatePlayerMission(player, mission.data)
}
