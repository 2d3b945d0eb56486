/*
 * Bundles a mission's config and player data; only pendingMultiplierAvailable is mutable.
 */
package com.cymetor.scratchnwinlotto.types

data class MissionUpdateProgress(
    val success: Boolean,
    val config: Mission,
    val data: Player.Mission,
    var pendingMultiplierAvailable: Boolean = false
)
