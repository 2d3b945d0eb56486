package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player

/**
 * Pairs an id with mission data that can be replaced later.
 */
data class UpdateMission(
    val id: String,
    var data: Player.Mission,
)
