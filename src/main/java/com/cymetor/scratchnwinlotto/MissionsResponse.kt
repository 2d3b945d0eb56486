/*
 * Holds the player's missions, the mission configs and an allNew flag that starts true; callers
 * fill the mutable lists.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Mission
import com.cymetor.scratchnwinlotto.types.Player

data class MissionsResponse(
    val missions: MutableList<Player.Mission> = ArrayList<Player.Mission>(),
    val configs: MutableList<Mission> = ArrayList<Mission>(),
    var allNew: Boolean = true,
)
